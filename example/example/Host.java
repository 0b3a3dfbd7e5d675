/*
 * Host side of the example. main passes every argument after the first to sum, a @HafTarget method
 * that sends numbers to DEVICE_IP and brings summedIn back, and prints the process that sum
 * reports it ran in. It then shouts the first argument through shout, a @HafCall to Words.shout.
 */
package example;

import com.huawei.haf.annotations.HafCall;
import com.huawei.haf.annotations.HafTarget;
import example.device.Words;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The host side: sums its numbers on the device and has the device shout its word.
 */
public class Host implements Serializable {
    /**
     * The device's address, this machine unless -Dhaf.device says otherwise.
     */
    static final String DEVICE_IP = System.getProperty("haf.device", InetAddress.getLoopbackAddress().getHostAddress());

    /**
     * Listed in from(), so after sum it holds the text that the body wrote wherever it ran.
     */
    private String summedIn = "";

    @HafTarget(target = "DEVICE_IP", timeout = "10", to = {"numbers"}, from = {"summedIn"})
    public long sum(int[] numbers) {
        // Records the pid of the process running the body; main prints it next to its own pid.
        summedIn = "process " + ProcessHandle.current().pid();
        return Arrays.stream(numbers).asLongStream().sum();
    }

    @HafCall(ip = "DEVICE_IP", method = {"Words.shout"}, timeout = "10", exception = IOException.class)
    public String shout(String word) throws IOException {
        return Words.shout(word);
    }

    public static void main(String[] args) {
        Host host = new Host();
        System.out.println("host process " + ProcessHandle.current().pid());
        // args[0] is the word, so it is skipped; "hi 1 2 3" sums 1+2+3 = 6, no numbers sums to 0,
        // and a non-numeric value throws NumberFormatException.
        long sum = host.sum(Arrays.stream(args).skip(1).mapToInt(Integer::parseInt).toArray());
        System.out.println("sum " + sum + " computed in " + host.summedIn);
        try {
            // With no arguments at all this throws ArrayIndexOutOfBoundsException after printing a
            // sum of 0.
            System.out.println(host.shout(args[0]));
        } catch (IOException e) {
            System.out.println("shout failed: " + e.getMessage());
        }
    }
}
