/*
 * Stand-in for a door phone on the LAN, for running the app's Wi-Fi jobs on this machine. JDK only.
 * It answers WHOIS_AVA_CAM# on UDP port 10000 with RE_WHOIS_AVA_CAM#MAC=<mac in lower case>&model=<model>,
 * sent back to the asker's address and port. Start it from the project root with:
 *   java stubs/servers/standin/DoorPhone.java MAC MODEL
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Locale;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DoorPhone {
    public static void main(String[] args) throws IOException {
        byte[] answer = ("RE_WHOIS_AVA_CAM#MAC=" + args[0].toLowerCase(Locale.ROOT) + "&model=" + args[1]).getBytes(UTF_8);
        try (DatagramSocket socket = new DatagramSocket(10000)) {
            System.out.println("Door phone " + args[0] + " (" + args[1] + ") answering on UDP port 10000");
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket asked = new DatagramPacket(buffer, buffer.length);
                socket.receive(asked);
                if (new String(asked.getData(), 0, asked.getLength(), UTF_8).startsWith("WHOIS_AVA_CAM#")) {
                    socket.send(new DatagramPacket(answer, answer.length, asked.getAddress(), asked.getPort()));
                }
            }
        }
    }
}
