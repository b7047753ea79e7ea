package be.sybeza.localshare;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

final class SendService$2 implements Runnable {

    final SendService service;
    final ArrayList packets;
    final DatagramSocket socket;
    SendService$2(SendService service, ArrayList packets, DatagramSocket datagramsocket) {

        this.service = service;
        this.packets = packets;
        this.socket = datagramsocket;
    }

    @Override
    public final void run() {
        while (SendService.searching && !SendService.stopped) {
            try {
                for (int x = 0; x < packets.size(); x++) {
                    socket.send((DatagramPacket) packets.get(x));
                    if (!SendService.searching) break;
                    Thread.sleep(5);
                }
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
                try { Thread.sleep(100); } catch (Exception e) {}
            }
        }
        System.out.println("end of sending preview");
    }
}
