package example.device;

import com.huawei.haf.annotations.HafService;
import com.huawei.haf.annotations.HafServerMain;

/**
 * The device side: a service that hosts call with @HafCall, and the device's start.
 */
public class Words {

    @HafService
    public static String shout(String text) {
        // A null text throws NullPointerException; the pid shows which process ran it.
        return text.toUpperCase() + "! (in process " + ProcessHandle.current().pid() + ")";
    }

    @HafServerMain
    public static void main(String[] args) {
        System.out.println("device listening, process " + ProcessHandle.current().pid());
    }
}
