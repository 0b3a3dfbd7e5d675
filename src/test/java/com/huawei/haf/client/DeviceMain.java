/*
 * A @HafServerMain entry; DeviceMainTest waits for its "started" line.
 */
package com.huawei.haf.client;

import com.huawei.haf.annotations.HafServerMain;

public class DeviceMain {

    @HafServerMain
    public static void main(String[] args) {
        System.out.println("started");
    }
}
