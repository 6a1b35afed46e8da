/*
 * Named integer result codes: zero means success, and each negative value names one kind of
 * failure.
 */
package com.tencent.kael.larklite.demo.utils;

public class Constans {

    public static final int SUCCESS         = 0;
    public static final int NOT_INIT_ERR    = -1;
    public static final int INVAILD_PARAM_ERR = -2; //传入参数无法解析
    public static final int INVALID_CALL_ERR = -3; //调用时机不对应
    public static final int ROLE_NOT_EXIST = -4; //角色不存在

}
