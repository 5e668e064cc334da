package com.valdaria.yyzst.common;

import org.zeromq.ZMQ;

public class NetUtil {

    public static final int REGIST = 0;
    public static final int LOGIN = 1;
    public static final int LOGOUT = 2;
    public static final int DOWN_LIKE_LIST = 3;
    public static final int UP_LIKE = 4;
    public static final int DOWN_HOT_POEM = 5;
    public static final int DOWN_HISTORY = 6;
    public static final int DOWN_FAVORITE = 7;
    public static final int UP_FAVORITE = 8;
    public static final int PROCESS_RECORD = 9;
    public static final int DOWN_WAV = 10;
    public static final int DOWN_TASK_INFO = 11;
    public static final int UP_TASK_INFO = 12;
    public static final int DOWN_TALENT = 13;

    private String serverUrl = System.getProperty("yyzst.record.url", "tcp://203.0.113.10:9685"); // server ip and port
    private ZMQ.Socket client = null;
    int timeOut = 30 * 1000; // timeout 30s

    private ZMQ.Context context = ZMQ.context(1);


    public byte[] sendRecvMsg(byte[] send_buffer) {
        byte[] ret_buffer = null;

        try {

            // send the data
            client.send(send_buffer, ZMQ.DONTWAIT);

            // poll for a reply up to 3 times, timeOut ms each
            int retries = 3;
            while (retries-- > 0) {
                ZMQ.PollItem items[] = {new ZMQ.PollItem(client, ZMQ.Poller.POLLIN)};
                int rc = ZMQ.poll(items, timeOut);
                if (rc == -1)
                    break;
                if (items[0].isReadable()) {
                    ret_buffer = client.recv(ZMQ.DONTWAIT);
                    if (ret_buffer != null) {
                        return ret_buffer;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret_buffer;
    }

    // set timeout, in ms
    public void setTimeOut(int milliseconds) {
        timeOut = milliseconds;
    }

    // default timeout = 30 seconds = 30000ms
    public void connect(String server_url) {
        if (client == null) {
            if (context == null) context = ZMQ.context(1); // close() ended the last one
            client = context.socket(ZMQ.REQ);
            client.setLinger(0); // an unanswered request must not hold close() (context term) for good
            client.connect(server_url);
            client.setReceiveTimeOut(timeOut);
        }
    }

    public void connect() {
        if (client == null) {
            if (context == null) context = ZMQ.context(1); // close() ended the last one
            client = context.socket(ZMQ.REQ);
            client.setLinger(0);
            client.connect(serverUrl);
            client.setReceiveTimeOut(timeOut);
        }
    }


    // connect and recieve ack from server, and close socket
    private byte[] sendPacket(byte[] send_buffer) {
        connect(serverUrl);
        byte[] ret_buffer = sendRecvMsg(send_buffer);
        close();
        return ret_buffer;
    }

    // the first byte of buffer is set to the command code
    public byte[] regist(byte[] buffer) {
        buffer[0] = REGIST;
        return sendPacket(buffer);
    }

    public byte[] login(byte[] buffer) {
        buffer[0] = LOGIN;
        return sendPacket(buffer);
    }

    public byte[] logout(byte[] buffer) {
        buffer[0] = LOGOUT;
        return sendPacket(buffer);
    }

    // download like list from user
    public byte[] likeList(byte[] buffer) {
        buffer[0] = DOWN_LIKE_LIST;
        return sendPacket(buffer);
    }

    // update user like flag
    public byte[] like(byte[] buffer) {
        buffer[0] = UP_LIKE;
        return sendPacket(buffer);
    }

    // download hot poems
    public byte[] getHotPoem(byte[] buffer) {
        buffer[0] = DOWN_HOT_POEM;
        return sendPacket(buffer);
    }

    // download history list from user
    public byte[] getHistory(byte[] buffer) {
        buffer[0] = DOWN_HISTORY;
        return sendPacket(buffer);
    }

    // download favorite items from user
    public byte[] getFavorite(byte[] buffer) {
        buffer[0] = DOWN_FAVORITE;
        return sendPacket(buffer);
    }

    // update favorite from user
    public byte[] favorite(byte[] buffer) {
        buffer[0] = UP_FAVORITE;
        return sendPacket(buffer);
    }

    // send recorded data to server for processing
    public byte[] sendData(byte[] buffer) {
        buffer[0] = PROCESS_RECORD;
        return sendPacket(buffer);
    }

    // get wave data from server
    public byte[] getWav(byte[] buffer) {
        buffer[0] = DOWN_WAV;
        return sendPacket(buffer);
    }

    // download task info
    public byte[] getTaskInfo(byte[] buffer) {
        buffer[0] = DOWN_TASK_INFO;
        return sendPacket(buffer);
    }

    // upload task info
    public byte[] taskInfo(byte[] buffer) {
        buffer[0] = UP_TASK_INFO;
        return sendPacket(buffer);
    }

    // download talent list
    public byte[] talent(byte[] buffer) {
        buffer[0] = DOWN_TALENT;
        return sendPacket(buffer);
    }

    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
        if (context != null) {
            context.close();
            context = null;
        }
    }
}
