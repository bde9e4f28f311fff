package com.cydedex.ui.service.remote;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.cydedex.ui.service.meshareservice.CydedexService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.util2.CommonUtils;
import app.util2.AppUtils;

/**
 * Keeps a listener on a fixed loopback port. Whenever a connected peer's stream ends or fails, it
 * starts CydedexService.InnerCydedexService again, but only if the network is available.
 */
public class CoreService extends Service {

    private ServerSocket serverSocket;

    private void startServer() {
        try {
            // Bound to loopback only, so only processes on the same device can connect; backlog is
            // 50. If the port is already taken, the IOException is caught below and no accept
            // thread starts.
            serverSocket = new ServerSocket(38459, 50, InetAddress.getLoopbackAddress());
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // The first accept waits five seconds; an interrupt only cuts the wait
                        // short.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // This loop never exits. An IOException from accept is logged and the loop
                    // retries at once.
                    while (true) {

                        try {

                            System.out.println("a new server socket");

                            final Socket clientSocket = serverSocket.accept();

                            // One thread per connection, so a blocked readLine never holds up
                            // further accepts.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    while (true) {
                                        try {

                                            InputStream inputStream = clientSocket.getInputStream();

                                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                                            String result = reader.readLine();

                                            // readLine returns null at end of stream, so a closed
                                            // peer ends up in the catch; an empty line is treated
                                            // the same way.
                                            if (TextUtils.isEmpty(result)) {
                                                throw new Exception("restart service");
                                            }


                                            System.out.println("remoteService startService=" + result);
                                            clientSocket.getInputStream();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            try {
                                                clientSocket.close();
                                            } catch (IOException ce) {
                                                ce.printStackTrace();
                                            }

                                            // the connection ended: start the main service again
                                            if (CommonUtils.isNetworkAvailable(CoreService.this)) {
                                                AppUtils.startServiceCompat(CoreService.this, new Intent(CoreService.this, CydedexService.InnerCydedexService.class));
                                            }

                                            // The per-connection thread closes its socket and stops
                                            // after one restart attempt.
                                            break;
                                        }
                                    }

                                }
                            }).start();


                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }).start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.startForegroundNotification(this);

        // Below SDK 25 a bare Notification is posted with id 10000, the same id InnerCoreService
        // uses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            startForeground(10000, new Notification());
        }
        // InnerCoreService takes foreground with id 10000 and then stops itself within its own
        // onCreate.
        AppUtils.startServiceCompat(this, new Intent(this, InnerCoreService.class));
        // Runs on every onCreate; a second create while the port is still held fails to bind.
        startServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posts the foreground notification on every start command; the restart policy comes from
        // the superclass return value.
        AppUtils.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Short-lived helper that shares notification id 10000 with CoreService and stops itself
     * during onCreate.
     */
    public static class InnerCoreService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                startForeground(10000, new Notification());
            }

            stopSelf();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AppUtils.startForegroundNotification(this);
            // START_NOT_STICKY: the system does not recreate this service after killing it.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

}
