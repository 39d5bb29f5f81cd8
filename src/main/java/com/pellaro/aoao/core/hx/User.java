package com.pellaro.aoao.core.hx;

/**
 * 环信联系人
 */
public class User {
}
