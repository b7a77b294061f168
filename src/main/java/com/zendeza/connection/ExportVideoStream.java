/*
 * Downloads a recorded time range from a device, writes it to a local MP4 and then copies it into
 * the shared video collection. The constructor builds the output path and opens a stream handle
 * that suits the server type. start launches two threads: GetFrameRunnable connects, starts
 * streaming and pulls export frames, while DecodeRunnable waits for the first video frame, opens
 * the export file, initialises the export and writes frames. The threads coordinate through
 * volatile flags and the handle's monitor, and the frame thread joins the writer before it closes
 * and releases the handle. The listener gets 0–99 while writing, 100 after a successful copy, and
 * negative codes on failure.
 */
package com.zendeza.connection;

import acti.data.struct.DataManager;
import acti.data.struct.ExportVideoStreamParameter;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo;
import acti.tool.listener.ExportFileProgressListener;
import acti.tool.stream.ActiStream;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExportVideoStream extends Stream {

    /**
     * Assigned exactly once, by whichever init call the constructor picks, and passed to every
     * ActiStream call on both threads.
     */
    private final ByteBuffer handle;

    private Thread decodeThread;

    private volatile boolean isStart;

    /**
     * getFrameDone and isFirstVideo are written by the frame thread, isExportDone by the writer,
     * and isCanExport by both; volatile makes each change visible to the other thread's polling
     * loops.
     */
    private volatile boolean getFrameDone, isExportDone, isCanExport, isFirstVideo;

    /**
     * Once true it stays true, and it is what ends the initExport retry loop.
     */
    boolean isExportInit = false;

    private String ip, httpPort, deviceId, sourceId, account, password;

    ExportFileProgressListener exportFileProgressListener;

    /**
     * Millisecond UTC bounds of the export; they feed the request, initExport and the progress
     * percentage.
     */
    long startUTC, endUTC;

    private ActiStream stream;

    private ProductInfo.ServerType serverType;

    private Context context;

    String fileName, playbackUri;

    File video;

    /**
     * Set true by the frame thread while it pulls frames; nothing shown here reads it.
     */
    boolean isConnect;

    SimpleDateFormat sdf;

    public ExportVideoStream(ExportVideoStreamParameter param , Context context)
    {
        this.context = context;
        decodeThread = new Thread(new DecodeRunnable());
        isStart = false;
        stream = new ActiStream();
        ip = param.ip;
        httpPort = param.httpPort;
        deviceId = param.deviceId;
        sourceId = param.sourceId;
        account = param.account;
        password = param.password;
        exportFileProgressListener = param.exportFileProgressListener;
        startUTC = param.startUTC;
        endUTC = param.endUTC;
        serverType = DataManager.getInstance().getProductInfo().getProduct();



        // The pattern gives 14 digits of local time, a literal "_UTC", then the zone offset such
        // as +0800.
        sdf = new SimpleDateFormat("yyyyMMddHHmmss'_UTC'Z");
        String time = sdf.format(Calendar.getInstance().getTimeInMillis());
        // For deviceId "0" the name is just "<time>.mp4"; "3" gives "Channel03_<time>.mp4", and a
        // non-numeric id makes parseInt throw NumberFormatException.
        if (deviceId.equals("0")) {
            fileName = String.format(time+".mp4", Integer.parseInt(deviceId));
        } else {
            fileName = String.format("Channel%02d_%s.mp4", Integer.parseInt(deviceId), time);
        }
        // mkdir creates only this last folder level, inside the app-specific external directory,
        // which must already exist.
        File fol = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/MobileClient");
        if (!fol.exists()) {
            fol.mkdir();
        }
        video = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/MobileClient" + "/" + fileName);

        // Onvif replays over RTSP through the playback URI. Cam asks for seconds, so startUTC
        // 1234567000 becomes 1234567; a VideoServer asks the same for its selected channel. Other
        // servers take the millisecond values unchanged. The handle is also the lock shared by both
        // threads.
        if (serverType == ProductInfo.ServerType.Onvif) {
            // Kept so the frame thread can set it as the RTSP play file before every connect.
            playbackUri = param.uri;
            handle = stream.initRTSPPreview(account, password, ip, Long.parseLong(param.rtspPort), 0, (byte)0, Short.valueOf(param.connectTimeOut), String.valueOf(1.0), (byte) 4);
        } else if(serverType == ProductInfo.ServerType.Cam || serverType == ProductInfo.ServerType.VideoServer){
            String channel = serverType == ProductInfo.ServerType.VideoServer ? "CHANNEL=" + DataManager.getInstance().getVideoServer().selectedChannel + "&" : "";
            handle = stream.initHttpPreview(account, password, ip, "/cgi-bin/cmd/system?" + channel + "GET_RECORDING="+startUTC/1000+","+endUTC/1000, Long.valueOf(httpPort), Short.valueOf(param.connectTimeOut), true, DataManager.getInstance().getSitesListData().isSSL ? 1: 0);
        }
        else {
            handle = stream.initHttpPreview(account, password, ip, "/Media/Export?deviceid=" + deviceId + "&starttime=" + String.valueOf(startUTC) + "&endtime=" + String.valueOf(endUTC), Long.parseLong(httpPort), Short.parseShort(param.connectTimeOut), true, DataManager.getInstance().getSitesListData().isSSL ? 1: 0);
        }

    }


    @Override
    public void start() {
        // decodeThread is created once in the constructor, and a Thread can be started only once,
        // so start may run only once per instance.
        isStart = true;
        getFrameDone = false;
        isCanExport = false;
        isFirstVideo = false;
        new Thread(new GetFrameRunnable()).start();
        decodeThread.start();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume(ListenerGroup listenerGroup) {

    }

    @Override
    public void setMute(boolean mute) {

    }

    @Override
    public void stop() {
        // Clearing isStart ends both threads' loops; the frame thread then does the teardown.
        isStart = false;
        isCanExport = false;

        // Deletes the local file whether it is complete or partial.
        video.delete();

    }

    /**
     * Writer thread: waits for video, opens the file, retries export initialisation until it
     * succeeds or fails for good, then writes frames and reports progress.
     */
    private class DecodeRunnable implements Runnable{

        @Override
        public void run() {
            while (isStart){
                // Spins without sleeping until the frame thread has seen the first video frame.
                if (!isFirstVideo){
                    continue;
                }

                // A non-zero result means the file could not be opened; that is reported as -1 and
                // stops the export.
                if (stream.openExportFile(handle, video.getPath()) == 0) {
                    int ret = 0;
                    while (true) {

                        // Locked so initExport never runs at the same time as getExportFrame on
                        // the other thread.
                        synchronized (handle) {
                            ret = stream.initExport(handle, endUTC);
                        }
                        switch (ret) {
                            case 0:
                                // initial success
                                isExportInit = true;
                                isCanExport = true;
                                break;
                            case -2:
                                isCanExport = false;
                                isStart = false;
                                exportFileProgressListener.onProgressReceived(-2);
                                break;
                            // -3 counts as final only after frame fetching has ended; before that
                            // the loop just tries again.
                            case -3:
                                isCanExport = false;
                                if (getFrameDone) {
                                    isStart = false;
                                    exportFileProgressListener.onProgressReceived(-3);
                                }
                                break;
                            case -11:
                                // not ready yet, retry
                                isCanExport = false;
                                break;
                            default:
                                isCanExport = false;
                                isStart = false;
                                exportFileProgressListener.onProgressReceived(-1);

                                break;

                        }
                        // Codes -11 and an early -3 leave all three conditions false, so
                        // initExport is retried.
                        if (!isStart || isExportInit || isCanExport) {
                            break;
                        }
                    }
                }
                else {
                    Log.e("Export Video", "OPEN FILE FAILED");
                    isStart = false;
                    isCanExport = false;
                    exportFileProgressListener.onProgressReceived(-1);
                }



                // Runs until a terminal write result, stop or a failure on the frame thread clears
                // isCanExport.
                while (isCanExport) {
                    int res = stream.writeFile(handle);
                    // write success
                    if (res == 0) {
                        long timeSec = stream.getFrameTimeSec(handle);
                        long timeUsec = stream.getFrameTimeUSec(handle);
                        // Example: startUTC 1000000, endUTC 1010000, frame at 1005 s and 250000 µs
                        // gives ts 1005250 ms, so 5250/10000 rounds to 53%.
                        long ts = timeSec * 1000 + timeUsec / 1000;
                        int percentage = Math.round(((ts - startUTC) / ((float) (endUTC - startUTC))) * 100);
                        // Frames stamped before startUTC give a negative value and are not
                        // reported; the cap of 99 means 100 is sent only after the copy.
                        if (percentage >= 0) {
                            Date date = new Date(ts);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
                            Log.e("Export Video" , "write doneeeeeee  "+ formatter.format(date) + " "+percentage+"%");
                            exportFileProgressListener.onProgressReceived(Math.min(percentage, 99));
                        }
                    } else if (res == 2) {
                        Log.e("Export Audio" , "write doneeeeeee  ");
                    } else if (res == -11) {
                        Log.e("Export Video", "try again");

                    } else if (res == 1 && getFrameDone) {
                        isExportDone = true;
                        Log.e("Export Video", "write FAILED");
                        isCanExport = false;
                        break;
                    }
                }
                Log.e("Export Video" , "HUHHH?");

            }

        }
    }

    /**
     * Reader and owner thread: it connects, pulls frames into the handle, then waits for the
     * writer, closes everything and publishes the file.
     */
    private class GetFrameRunnable implements Runnable{

        @Override
        public void run() {

            while ((isStart)) {
                // Onvif replay settings go onto the handle before every connect; times are sent in
                // seconds.
                if (serverType == ProductInfo.ServerType.Onvif) {
                    stream.setRTSPPlayFileName(handle, playbackUri);
                    stream.setParam(handle, "OnvifReplay", "1");
                    stream.setParam(handle, "OnvifRateControl", "0");
                    stream.setParam(handle, "ReplayStartTime", "" + startUTC / 1000);
                    stream.setParam(handle, "ReplayEndTime", "" + endUTC / 1000);


                }

                boolean isConnected = false;
                isConnect = false;
                if (isStart) {
                    isConnected = stream.connect(handle);
                }
                // A failed connect is reported as -1 and ends the thread's loop.
                if (isStart && !isConnected) {
                    stream.disconnect(handle);
                    exportFileProgressListener.onProgressReceived(-1);
                    isStart = false;
                    break;
                }
                boolean isStreamStart = false;
                if (isStart) {
                    isStreamStart = stream.startStreaming(handle);
                }
                if (isStart && !isStreamStart) {
                    // HTTP status 400 from the device is reported as -4; any other start failure
                    // is reported as -3.
                    if (stream.getStatusCode(handle) == 400) exportFileProgressListener.onProgressReceived(-4);
                    else {
                        exportFileProgressListener.onProgressReceived(-3);
                    }
                    isStart = false;
                    break;
                }
                int state;
                // Keeps the handle fed with frames until an end or error code clears isStart.
                while (isStart) {

                    isConnect = true;
                    synchronized (handle) {
                        state = stream.getExportFrame(handle);
                    }

                    if (state == ActiStream.VIDEO_FRAME) {
                        if (!isFirstVideo) {
                            isFirstVideo = true;
                        }
                        continue;
                    } else if (state == -1) {
                        // getFrameDone is set before isStart is cleared, so the writer can already
                        // treat its final codes as terminal.
                        getFrameDone = true;
                        isStart = false;
                        continue;

                    } else if (state == -2) {
                        isStart = false;
                        isCanExport = false;
                        exportFileProgressListener.onProgressReceived(-2);
                        continue;

                    } else if (state == -3) {
                        isStart = false;
                        isCanExport = false;
                        exportFileProgressListener.onProgressReceived(-3);
                    }
                }

            }
            // Waits for the writer so the file is not closed while frames are still being written
            // to it; an interrupt is rethrown unchecked.
            try {
                if (decodeThread.isAlive()) {
                    decodeThread.join();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Closes the file, then stops streaming, then disconnects, all under the lock the
            // other thread used.
            synchronized (handle){
                stream.closeExportFile(handle);
                stream.stopStreaming(handle);
                stream.disconnect(handle);
            }

            // The copy happens only when the writer reached the end of the stream; a stop or error
            // leaves it out.
            if (isExportDone) {
                if (SaveToExternal()) {
                    exportFileProgressListener.onProgressReceived(100);
                } else {
                    exportFileProgressListener.onProgressReceived(-1);
                }
            }

            // Releases the handle last, after every other call that uses it.
            stream.exit(handle);


        }
    }

    /**
     * Copies the finished file into the shared video collection and deletes the local copy. A
     * failed copy returns false and keeps the local file.
     */
    private boolean SaveToExternal() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DESCRIPTION, "MobileClient");
        values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.TITLE, video.getName());

        // RELATIVE_PATH exists only from API 29; on older devices the entry goes to the
        // collection's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + "MobileClient");
        }

        Uri external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // insert can return null, in which case os stays null and the method returns false.
        Uri insertedUri = resolver.insert(external, values);


        BufferedInputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(Files.newInputStream(video.toPath()));

            if (insertedUri != null) {
                os = resolver.openOutputStream(insertedUri);
            }
            if (os != null) {
                // Copies the file in 4096-byte chunks until read returns -1.
                byte[] buffer = new byte[4096];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                // The finally block closes both streams again on every path, including when an
                // exception is thrown.
                os.close();
                is.close();
            } else {
                return false;
            }
            Log.e("Export Video" , "SAVE TO EXTERNAL DONE");

            video.delete();

            return true;
        } catch (IOException ignored) {
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException closeError) {
            }
            try {
                if (is != null) is.close();
            } catch (IOException closeError) {
            }
        }
        return false;
    }
}
