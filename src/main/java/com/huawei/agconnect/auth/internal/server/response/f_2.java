package com.huawei.agconnect.auth.internal.server.response;

/**
 * Answer to a sign-in: the same values as d_2's.
 */
public class f_2 extends d_2 {
}
