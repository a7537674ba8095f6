/*
 * Sends one datagram to the door at doorAddress on port 30000 and hands the first reply to a
 * Listener. initSockets must run first. It opens an unbound sender socket and a receiver bound to
 * local port 30000, both with 15-second timeouts. send then starts a writer thread and a reader
 * thread that run at the same time, and it picks between a DatagramChannel-and-Selector path and a
 * plain-socket path by channelMode. Any failure calls listener.onError with a QDAccessResult code
 * and then closes every socket.
 */
package com.welvetec.opendoor.wifi;

import com.welvetec.opendoor.Logger;
import com.welvetec.qdaccess.QDAccessResult;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public final class WifiUdpSender {
    /**
     * The door's address on its own Wi-Fi; the setting welvetec.door.address points it elsewhere
     * (127.0.0.1 in runs and tests).
     */
    public static String doorAddress = System.getProperty("welvetec.door.address", "10.10.10.1");
    /**
     * May be null; most reports check for that, but the channel reader calls onData directly, so
     * that path needs a listener set.
     */
    Listener listener;
    private DatagramSocket socket = null;
    DatagramChannel channel = null;
    Selector selector = null;
    DatagramSocket senderSocket = null;
    DatagramSocket receiverSocket = null;
    private boolean channelMode = false;
    /**
     * Holds the payload for the writer thread, which reads this field only after it has started.
     */
    byte[] data;
    /**
     * Cleared by the channel reader after its first reply, by error paths, or by stopReading.
     */
    boolean running;

    /**
     * Returns true only when both sockets are ready. On failure the listener gets
     * ERROR_INIT_WIFI_FAILUER, and a socket opened before the failure stays open until
     * closeSockets.
     */
    public final boolean initSockets() {
        boolean initialized = false;
        Logger.log("QC202/SocketSend", "Init UDP Socket");
        channelMode = false;

        try {
            senderSocket = new DatagramSocket();
            senderSocket.setSoTimeout(15000);

            // Created unbound so that address reuse can be enabled, since that option must be set
            // before bind to take effect.
            receiverSocket = new DatagramSocket(null);
            receiverSocket.setReuseAddress(true);
            receiverSocket.setSoTimeout(15000);
            // Binds the wildcard address on the same port number that requests are sent to.
            receiverSocket.bind(new InetSocketAddress(30000));

            initialized = true;
        } catch (Exception e) {
            Logger.logError("QC202/SocketSend", "initUdpSocket...Exception:", e);
            if (listener != null)
                listener.onError(QDAccessResult.ERROR_INIT_WIFI_FAILUER);
        }
        return initialized;
    }




    /**
     * Returns at once; results arrive through the listener on background threads. A null buffer
     * reports ERROR_BUILD_PACKET and starts no thread.
     */
    public final void send(byte[] buffer) {
        if (buffer != null ) {
            if (channelMode) {
                data = buffer;

                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        if (channel != null) {
                            try {
                                // Fixing the peer lets the plain write below send without an
                                // address.
                                channel.connect(new InetSocketAddress(doorAddress, 30000));

                                Logger.log("QC202/SocketSend", "udp send SEND_OPEN_DOOR_MESSAGE");
                                Logger.log("QC202/SocketSend", "send data: " + data.toString() +
                                        " timestamp :" + System.currentTimeMillis());
                                // A payload over 1024 bytes makes put throw, which is reported as
                                // a write error.
                                ByteBuffer sendBuffer = ByteBuffer.allocate(1024);
                                sendBuffer.put(data, 0, data.length);
                                // Flipping sets the limit to data.length, so write sends only the
                                // payload.
                                sendBuffer.flip();
                                if (channel.isConnected()) {
                                    Logger.log("QC202/SocketSend", " mUDPSocketChannel is connected ");
                                    // A short write is only logged; the listener is not told.
                                    if (data.length == channel.write(sendBuffer)) {
                                        Logger.log("QC202/SocketSend", "write data success : " + data.length);
                                    } else {
                                        Logger.log("QC202/SocketSend", "write data failure : " + data.length);
                                    }
                                } else {
                                    Logger.log("QC202/SocketSend", " mUDPSocketChannel is not connected ");
                                    if (listener != null) {
                                        listener.onError(QDAccessResult.ERROR_CONNECT_WIFI_FAILURE);
                                    }
                                }
                            } catch (Exception writeError) {
                                Logger.logError("QC202/SocketSend", "sendUdpMessageHandler write...Exception:", writeError);
                                if (listener != null) {
                                    listener.onError(QDAccessResult.ERROR_WRITE_WIFI_DATA_EXCEPTION);
                                }

                                running = false;
                                closeSockets();
                            }

                        }
                    }
                })).start();


                // read
                running = true;

                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        ByteBuffer buf = ByteBuffer.allocate(1024);

                        try {
                            while (running) {
                                Logger.log("QC202/SocketSend", "ReadThread receive message start ");
                                // 阻塞式
                                int readyCount = selector.select(2000);
                                if (readyCount > 0) {
                                    Set selectedKeys = selector.selectedKeys();
                                    Iterator keyIterator = selectedKeys.iterator();

                                    while (keyIterator.hasNext()) {
                                        SelectionKey key = (SelectionKey) keyIterator.next();
                                        // The key must leave the selected set, or the selector
                                        // would keep reporting it on later selects.
                                        keyIterator.remove();
                                        if (key.isReadable()) {
                                            DatagramChannel datagramChannel = (DatagramChannel) key.channel();
                                            buf.clear();
                                            // buf was cleared just before, so a 12-byte reply
                                            // gives length 12, and the absolute gets copy bytes 0
                                            // to 11.
                                            int length = datagramChannel.read(buf);
                                            if (length > 0) {
                                                byte[] receiveData = new byte[length];
                                                for (int x = 0; x < length; ++x) {
                                                    receiveData[x] = buf.get(x);
                                                }
                                                Logger.log("QC202/SocketSend", "ReadThread receive message length: " + length +
                                                        " timestamp :" + System.currentTimeMillis());
                                                listener.onData(receiveData);
                                                // Only the first non-empty datagram is delivered:
                                                // break leaves the key loop, and the cleared flag
                                                // ends the outer loop.
                                                running = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            running = false;
                            if (listener != null)
                                listener.onError(QDAccessResult.ERROR_READ_WIFI_DATA_EXCEPTION);
                            Logger.logError("QC202/SocketSend", "datagramChannel.read: e.printStackTrace():", e);

                            closeSockets();
                        }

                    }
                })).start();

            } else {
                // write thread
                data = buffer;

                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // Counts failed connect attempts; a successful connect jumps it to 3
                            // so that the send branch below runs.
                            int count = 0;
                            while(true) {
                                // Each attempt waits one second first. Two failures and then a
                                // success send after about three seconds, while three failures
                                // rethrow the last error as a write exception.
                                Thread.sleep(1000L);

                                try {
                                    senderSocket.connect(new InetSocketAddress(doorAddress, 30000));
                                    count = 3;
                                } catch (Exception connectError) {
                                    ++count;
                                    if (count >= 3) {
                                        throw connectError;
                                    }
                                }

                                if (count >= 3) {
                                    Logger.log("QC202/SocketSend", "startIOSender start send data");
                                    if (senderSocket.isConnected()) {
                                        Logger.log("QC202/SocketSend", " mSenderSocket is connected ");
                                        // With no address given, the packet goes to the peer fixed
                                        // by connect.
                                        DatagramPacket dp = new DatagramPacket(data, data.length);
                                        senderSocket.send(dp);
                                        Logger.log("QC202/SocketSend", "mSenderSocket...write data success : ");
                                    } else {
                                        if (listener != null) {
                                            listener.onError(QDAccessResult.ERROR_CONNECT_WIFI_FAILURE);
                                        }
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.logError("QC202/SocketSend", "startIOSender send...Exception:", e);
                            if (listener != null) {
                                listener.onError(QDAccessResult.ERROR_WRITE_WIFI_DATA_EXCEPTION);
                            }

                            running = false;
                            closeSockets();
                        }

                    }
                })).start();


                (new Thread(new Runnable() {
                    @Override
                    public final void run() {
                            try {
                                Logger.log("QC202/SocketSend", "mReceiveSocket start reveive ACK_OPEN_DOOR_MESSAGE");
                                byte[] receiveBuffer = new byte[1024];
                                DatagramPacket dp = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                                // Blocks for up to the 15-second timeout and accepts the first
                                // datagram from any source on local port 30000. A timeout throws,
                                // is reported as a read error, and closes the sender too.
                                receiverSocket.receive(dp);

                                int dataLength = dp.getLength();
                                Logger.log("QC202/SocketSend", "mReceiveSocket receive data success : length:" + dataLength);
                                if (listener != null) {
                                    // Trims the reply to its real length, for example 8 received
                                    // bytes give an 8-byte array.
                                    listener.onData(Arrays.copyOfRange(receiveBuffer, 0, dataLength));
                                }

                            } catch (Exception e) {
                                Logger.logError("QC202/SocketSend", "startIOReceiver reveive...Exception:", e);
                                if (listener != null) {
                                    listener.onError(QDAccessResult.ERROR_READ_WIFI_DATA_EXCEPTION);
                                }

                                running = false;
                                closeSockets();
                            }

                    }
                })).start();

            }
        } else if (listener != null) {
            listener.onError(QDAccessResult.ERROR_BUILD_PACKET);
        }

    }

    /**
     * Can be called from several threads at once, for example by a failing writer while the reader
     * is still blocked; the calls take turns. Closing a socket makes its blocked receive or select
     * throw, which reports a read error too. Stops at the first IOException, leaving later
     * resources open.
     */
    public final synchronized void closeSockets() {
        try {
            if (this.channel != null) {
                this.channel.close();
                // Each field is nulled after closing, so a later call skips it and the channel
                // writer's null check sees it gone.
                this.channel = null;
            }

            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            if (this.selector != null) {
                this.selector.close();
                this.selector = null;
            }

            if (this.senderSocket != null) {
                this.senderSocket.close();
                this.senderSocket = null;
            }

            if (this.receiverSocket != null) {
                this.receiverSocket.close();
                this.receiverSocket = null;
            }
        } catch (IOException e) {
            Logger.logError("QC202/SocketSend", " close...Exception:", e);
        }

    }

    /**
     * Affects only the channel-mode reader loop, which notices within about two seconds. The plain
     * receiver thread does not check running.
     */
    public final void stopReading() {
        this.running = false;
    }

    public final void setListener(WifiUdpSender.Listener listener) {
        this.listener = listener;
    }

    /**
     * Both methods are called from the threads that send starts, never from the caller's thread.
     */
    public interface Listener {
        void onError(QDAccessResult result);

        void onData(byte[] data);
    }
}
