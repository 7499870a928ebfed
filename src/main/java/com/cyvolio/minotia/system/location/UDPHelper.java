package com.cyvolio.minotia.system.location;

import android.util.Log;

import com.cyvolio.minotia.system.signin.SignInConstants;
import com.cyvolio.minotia.system.signin.SignInManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UDPHelper {
    private volatile boolean running = false;
    private static UDPHelper instance = null;
    private Thread sendThread = null;
    private volatile Thread receiveThread = null;
    /**
     * Synchronized because sendGps adds from callers' threads while the sender thread removes.
     */
    private List<byte[]> sendQueue = Collections.synchronizedList(new ArrayList<byte[]>());
    private DatagramSocket socket = null;//UDP数据传输方式
    private String targetHost = null;
    private int targetPort = 0;

    public static UDPHelper getInstance(){
        if(instance == null){
            instance = new UDPHelper();
        }
       return instance;
    }

    public class UdpSender implements Runnable{
        @Override
        public void run() {
            // Cleared by restartThreads to end this loop.
            running = true;

            try{
                DatagramSocket oldSocket = socket;
                socket = new DatagramSocket();//UDP数据传输方式
                if (oldSocket != null) {
                    oldSocket.close();
                }
            }catch (Exception e){
                Log.d("UDPHelper", " Exception");
                e.printStackTrace();
            }

            while (running) {
                try {

                    // At most one packet is sent per 500 ms.
                    Thread.sleep(500);

                    InetAddress serverAddr;

                    // Resolved on every pass, so a later sendGps can change the destination of
                    // packets already queued.
                    serverAddr = InetAddress.getByName(targetHost);

                        byte[] buf = null;
                        synchronized (sendQueue) {
                            if (sendQueue.size() > 0) {
                                buf = sendQueue.remove(0);
                            }
                        }
                        if (buf != null) {
                            Log.d("UDPHelper", " send UDP gps packet ");
                            DatagramPacket p = new DatagramPacket(buf, buf.length, serverAddr, targetPort);
                            socket.send(p);
                        }
                } catch (InterruptedException e) {
                    Log.e("UDPHelper", " InterruptedException ");
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    Log.e("UDPHelper", " UnknownHostException ");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("UDPHelper", " IOException ");
                }
            }

            Log.d("UDPHelper", " UDPClient out ");

            running = false;

        }
    }

    public class UdpReceiver implements Runnable{
        private boolean receiving = false;
        /**
         * Datagrams longer than 100 bytes are truncated on receive.
         */
        private byte[] buffer = new byte[100];
        @Override
        public void run() {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            Log.d("UDPHelper", "udpserver isStart= " + running);
            while (receiveThread == Thread.currentThread()) {
                try {
                    if (socket != null) {
                        socket.receive(p);//接收来自UDPserver的消息数据
                        // 解析UDPServer给UDPClient的消息
                        new String(p.getData(), p.getOffset(), p.getLength());
                        Log.d("UDPHelper", "length = " + p.getLength());
                        Log.d("UDPHelper", "data = " + p.getData());

                        // The whole buffer is passed, not just the received length. Only the first
                        // byte is read to choose the handler.
                        if(buffer.length>0){
                            dispatchPacket(buffer);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void dispatchPacket(byte[] pkt) {
        short type;
        if (pkt.length > 0) {
            // Masking reads the first byte as unsigned, 0 to 255.
            type = (short) (pkt[0] & 0xFF);
            Log.d("UDPHelper"," parse type ==" +(int)type);
            if(type == SignInConstants.MSG_ID) {
                SignInManager.getInstance().handleMessage(pkt);
            }
        }
    }

    public void sendGps(byte[] pkt,String host,int port) {
        Log.d("UDPHelper"," sendGps");
        targetHost = host;
        targetPort = port;
        // Keeps at most six packets pending; the seventh send clears the backlog so the newest
        // position goes next.
        if(sendQueue.size() > 5){  // drop the queue when more than 5 packets are unsent
            Log.e("UDPHelper"," UDP Gps over 5 package unsend" );
            sendQueue.clear();
        }
        sendQueue.add(pkt);
    }

    public void startThreads() {
        if(sendThread == null || sendThread.getState() == Thread.State.TERMINATED){
            sendThread = new Thread(new UdpSender());
        }
        if(receiveThread == null || receiveThread.getState() == Thread.State.TERMINATED){
            receiveThread = new Thread(new UdpReceiver());
        }

        // Both threads start together only on the first start; afterwards the sender loop is
        // restarted.
        if(!sendThread.isAlive()){
            sendThread.start();
            if(receiveThread.getState() == Thread.State.NEW){
                receiveThread.start();
            }
        }else{
            restartThreads();
        }
    }

    public void restartThreads() {
        running = false;
        try { // wait for the sender loop to finish
            // 600 ms exceeds the sender's 500 ms sleep, so the running loop sees running == false
            // before new threads are created.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendThread = null;
        receiveThread = null;
        startThreads();
    }

    public boolean isRunning(){
        return running;
    }
}
