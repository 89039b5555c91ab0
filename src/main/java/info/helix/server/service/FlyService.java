/*
 * Plays recorded flights to all connected clients and records players' flights in the same text
 * format. Callers queue flights; a scheduled task takes one at a time, loads its helicopter model
 * on the clients, reads the fly file into status messages, and sends them with the recorded
 * pauses. It then resends the last frame, unloads the model and waits before the next. Nothing
 * plays until addJgnServer supplies the server. Recording runs per player: record appends each
 * incoming frame of a running recording, and getRecordedFly returns the text in the layout
 * readAndQueueFly parses.
 */
package info.helix.server.service;

import Messages.PlayerAndHelicopterDescriptionMessage;
import Messages.RemoteStatusMessage21;

import info.helix.server.dto.Flight;
import info.helix.server.dto.FlightDetails;
import info.helix.server.dto.FlyState;
import info.helix.server.dto.Player;
import info.helix.server.jgn.JgnServer;
import info.helix.server.websocket.SocketController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class FlyService {

    /**
     * A concurrent queue, because callers add and clear it while the scheduler thread polls it.
     */
    private Queue<FlightDetails> flyQueue = new ConcurrentLinkedQueue<>();

    private JgnServer jgnServer;
    /**
     * Read by callers and by getState while the scheduler thread sets it, hence volatile; it is
     * null whenever nothing is playing.
     */
    private volatile FlightDetails currentFly = null;
    /**
     * Set by callers to cut short the running playback and the wait after it; the scheduler resets
     * it at the start of each play.
     */
    volatile boolean breakFly = false;
    volatile boolean repeat = false;
    private final SocketController socketController;
    /** The recordings of the players' flights, running or stopped, by player id. */
    private final Map<Short, Recording> recordings = new ConcurrentHashMap<>();
    /** The number of values on each line of a fly-file record, before the line with the time. */
    private static final int[] LINE_LENGTHS = {3, 3, 3, 3, 6, 4, 7};

    /** A player's recorded flight: its frames as fly-file records, timed from its start in microseconds. */
    private static class Recording {
        /**
         * Returned by startRecording so the caller can tell recordings apart.
         */
        private final String id = UUID.randomUUID().toString();
        /**
         * Taken in microseconds, the same unit as the frame times written by record.
         */
        private final long start = System.nanoTime() / 1000;
        private final StringBuilder fly = new StringBuilder();
        /**
         * Cleared by stopRecording; the frames stay readable afterwards.
         */
        private volatile boolean running = true;
    }

    protected FlyService(SocketController socketController) {
        this.socketController = socketController;
    }

    /**
     * If an autoplay flight is running, it is told to stop so the queued flight can play sooner.
     */
    public void addFlyToQueue(FlightDetails message) {
        if (currentFly != null && currentFly.isAutoplay()) {
            breakFly = true;
        }
        flyQueue.add(message);
    }

    /**
     * Playback blocks this method for the whole flight; with a fixed delay the next run starts 1
     * second after it returns, so flights never overlap.
     */
    @Scheduled(fixedDelay = 1000, initialDelay = 15000)
    private void playFlyFromQueue() throws InterruptedException {
        if (!flyQueue.isEmpty() && jgnServer != null) {
            breakFly = false;
            log.debug("Found flies in queue");
            currentFly = flyQueue.poll();
            if (currentFly == null) {
                return;
            }
            // An autoplay flight yields while more than one other flight waits: with the queue [A
            // autoplay, B, C], A is polled, two remain, so A goes to the tail and B plays on the
            // next run.
            if (flyQueue.size() > 1 && currentFly.isAutoplay()) {
                //do not give up a fly that we want to repeat!
                flyQueue.add(currentFly);
                return;
            }
            // A repeat flight is put back at the tail before it plays, so flights keep cycling
            // until the queue is cleared.
            if (currentFly.isRepeatFlight()) {
                flyQueue.add(currentFly);
            }
            log.debug("BotFlyMessage: {}", currentFly);
            socketController.send(this.getState());
            // The model is sent before any frame so clients can show the frames on it.
            loadModel(currentFly.getHelicopterToLoad());
            Queue<RemoteStatusMessage21> nextFly = readAndQueueFly(currentFly.getFlight());
            log.debug("Read {} flight packages.", nextFly.size());
            RemoteStatusMessage21 last = null;
            long lastFlyTime = 0;
            long startTime = System.currentTimeMillis();

            long sleepTime = 0;
            while (!nextFly.isEmpty() && !breakFly) {
                RemoteStatusMessage21 remoteStatusMessage21 = nextFly.poll();
                // The pause after sending a frame is its gap from the previous frame, in
                // microseconds: for times 0, 20000 and 50000, the first is sent without pause,
                // then 20000 and 30000 µs follow.
                sleepTime = remoteStatusMessage21.getTime() - lastFlyTime;
                lastFlyTime = remoteStatusMessage21.getTime();
                // The sent time is the play start plus the file time, times 1000; the file time
                // stays in lastFlyTime for the next gap.
                remoteStatusMessage21.setTime((startTime + remoteStatusMessage21.getTime()) * 1000);
                jgnServer.getServer().sendToAll(remoteStatusMessage21);
                last = remoteStatusMessage21;
                // A zero or negative gap, from a repeated or earlier time, sends the next frame at
                // once.
                if (sleepTime > 0) {
                    TimeUnit.MICROSECONDS.sleep(sleepTime);
                }
            }
            if (last != null && !breakFly) {
                // The last frame is resent 50 times, 100 ms apart (about 5 s). Once started,
                // breakFly does not cut this short. Its time was overwritten, so each resend is timed
                // from the file's time, lastFlyTime.
                for (int i = 0; i < 50; i++) {
                    Thread.sleep(100);
                    last.setTime((startTime + lastFlyTime + i * 100) * 1000);
                    jgnServer.getServer().sendToAll(last);
                }
            }
            // Sends a description with no helicopter to all clients, so the bot model is removed
            // after playback.
            loadModel(null);
            if (currentFly.getWaitTimeAfterPlayback() > 0) {
                // The wait is split into 1-second steps so that breakFly ends it within a second.
                for (int i = 0; i < currentFly.getWaitTimeAfterPlayback() && !breakFly; i++) {
                    TimeUnit.SECONDS.sleep(1);
                }
            }
            // Cleared before the state is sent, so clients see no flight playing.
            currentFly = null;
            socketController.send(this.getState());
        }
    }

    /**
     * Does nothing while no JGN server is set.
     */
    private void loadModel(String helicopter) {
        if (jgnServer != null) {
            jgnServer.setHelicopter(helicopter);
            PlayerAndHelicopterDescriptionMessage playerAndHelicopterDescriptionMessage = jgnServer.getPlayerAndHelicopterDescriptionMessageForServer();
            log.debug("Send Model to all {}", playerAndHelicopterDescriptionMessage);
            jgnServer.getServer().sendToAll(playerAndHelicopterDescriptionMessage);
        }
    }

    /**
     * Each record in the fly file has seven lines of 3, 3, 3, 3, 6, 4 and 7 space-separated
     * floats, then a line with the time as a long, and records are separated by blank lines. Lines
     * after the eighth are ignored until the next blank line. A read failure is logged and the
     * frames parsed until then are returned.
     */
    Queue<RemoteStatusMessage21> readAndQueueFly(String flyUrl) {
        URL document;
        BufferedReader in = null;
        Queue<RemoteStatusMessage21> nextFly = new ConcurrentLinkedQueue<>();
        try {
            document = new URL(flyUrl);
            in = new BufferedReader(
                    new InputStreamReader(document.openStream()));

            String inputLine;
            RemoteStatusMessage21 remoteStatusMessage21 = null;
            // One buffer is reused for all records, so a record that skips a line keeps the
            // previous record's values in those slots.
            float[] valueBuffer = new float[29];
            int packageLine = 0;

            while ((inputLine = in.readLine()) != null) {
                String[] split = inputLine.split(" ");
                // A blank line starts a new record; this check runs after the split, which is
                // harmless for an empty line.
                if (inputLine.isEmpty()) {
                    packageLine = 0;
                    continue;
                } else if (packageLine == 0) {
                    valueBuffer[0] = Float.parseFloat(split[0]);
                    valueBuffer[1] = Float.parseFloat(split[1]);
                    valueBuffer[2] = Float.parseFloat(split[2]);

                } else if (packageLine == 1) {
                    valueBuffer[3] = Float.parseFloat(split[0]);
                    valueBuffer[4] = Float.parseFloat(split[1]);
                    valueBuffer[5] = Float.parseFloat(split[2]);

                } else if (packageLine == 2) {
                    valueBuffer[6] = Float.parseFloat(split[0]);
                    valueBuffer[7] = Float.parseFloat(split[1]);
                    valueBuffer[8] = Float.parseFloat(split[2]);

                } else if (packageLine == 3) {
                    valueBuffer[9] = Float.parseFloat(split[0]);
                    valueBuffer[10] = Float.parseFloat(split[1]);
                    valueBuffer[11] = Float.parseFloat(split[2]);

                } else if (packageLine == 4) {
                    valueBuffer[12] = Float.parseFloat(split[0]);
                    valueBuffer[13] = Float.parseFloat(split[1]);
                    valueBuffer[14] = Float.parseFloat(split[2]);
                    valueBuffer[15] = Float.parseFloat(split[3]);
                    valueBuffer[16] = Float.parseFloat(split[4]);
                    valueBuffer[17] = Float.parseFloat(split[5]);

                } else if (packageLine == 5) {
                    valueBuffer[18] = Float.parseFloat(split[0]);
                    valueBuffer[19] = Float.parseFloat(split[1]);
                    valueBuffer[20] = Float.parseFloat(split[2]);
                    valueBuffer[21] = Float.parseFloat(split[3]);
                } else if (packageLine == 6) {
                    valueBuffer[22] = Float.parseFloat(split[0]);
                    valueBuffer[23] = Float.parseFloat(split[1]);
                    valueBuffer[24] = Float.parseFloat(split[2]);
                    valueBuffer[25] = Float.parseFloat(split[3]);
                    valueBuffer[26] = Float.parseFloat(split[4]);
                    valueBuffer[27] = Float.parseFloat(split[5]);
                    valueBuffer[28] = Float.parseFloat(split[6]);

                } else if (packageLine == 7) {
                    // Slot 25 is passed after slots 26 to 28, and the time comes from the first
                    // value of the eighth line.
                    remoteStatusMessage21 = new RemoteStatusMessage21(Player.SERVER_PLAYER_ID, valueBuffer[0], valueBuffer[1], valueBuffer[2],
                            valueBuffer[3], valueBuffer[4], valueBuffer[5], valueBuffer[6], valueBuffer[7], valueBuffer[8],
                            valueBuffer[9], valueBuffer[10], valueBuffer[11], valueBuffer[12], valueBuffer[13], valueBuffer[14],
                            valueBuffer[15], valueBuffer[16], valueBuffer[17], valueBuffer[18], valueBuffer[19], valueBuffer[20],
                            valueBuffer[21], valueBuffer[22], valueBuffer[23], valueBuffer[24], valueBuffer[26], valueBuffer[27],
                            valueBuffer[28], valueBuffer[25], Long.parseLong(split[0]));
                    remoteStatusMessage21.setPlayerId(Player.SERVER_PLAYER_ID);
                    nextFly.add(remoteStatusMessage21);
                }
                // Counts every non-empty line, so the eighth line of a record builds the message
                // and later lines match no branch.
                packageLine++;
            }
        } catch (IOException e) {
            log.error("Can not receive flights from Server: {}", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return nextFly;
    }

    /** Starts recording the flight of a player and returns the recording's id. */
    public String startRecording(short playerId) throws PlayerNotFoundException {
        // Called only so that an unknown player throws PlayerNotFoundException before a recording
        // is made.
        jgnServer.getPlayerService().getPlayer(playerId);
        final Recording recording = new Recording();
        // A new recording replaces the player's previous one and drops its frames.
        recordings.put(playerId, recording);
        return recording.id;
    }

    public void stopRecording(short playerId) throws PlayerNotFoundException {
        // Only stops further frames; the recorded text stays available to getRecordedFly.
        getRecording(playerId).running = false;
    }

    /** The player's recorded frames in the fly-file layout that readAndQueueFly reads. */
    public String getRecordedFly(short playerId) throws PlayerNotFoundException {
        final Recording recording = getRecording(playerId);
        // Locks the same object as record, so the text never ends in the middle of a record.
        synchronized (recording) {
            return recording.fly.toString();
        }
    }

    private Recording getRecording(short playerId) throws PlayerNotFoundException {
        final Recording recording = recordings.get(playerId);
        if (recording == null) {
            throw new PlayerNotFoundException(playerId);
        }
        return recording;
    }

    /** Keeps a frame of a player that is being recorded, with its time since the recording's start. */
    public void record(RemoteStatusMessage21 frame) {
        // Frames of players with no recording, or a stopped one, are dropped.
        final Recording recording = recordings.get(frame.getPlayerId());
        if (recording == null || !recording.running) {
            return;
        }
        final float[] values = frame.getValues();
        synchronized (recording) {
            int slot = 0;
            // The 29 slots are written as lines of 3, 3, 3, 3, 6, 4 and 7 values, so the last line
            // writes values[28] first, then values[25] to values[27], giving the buffer order that
            // readAndQueueFly fills.
            for (int length : LINE_LENGTHS) {
                for (int i = 0; i < length; i++, slot++) {
                    // The message holds buffer slot 25 after slots 26 to 28, see readAndQueueFly.
                    recording.fly.append(values[slot < 25 ? slot : slot == 25 ? 28 : slot - 1]).append(i < length - 1 ? " " : "\n");
                }
            }
            // The time line is microseconds since the recording started, and the blank line ends
            // the record as readAndQueueFly expects.
            recording.fly.append(System.nanoTime() / 1000 - recording.start).append("\n\n");
        }
    }

    /**
     * Playback and model loading stay idle until this is called.
     */
    public void addJgnServer(JgnServer jgnServer) {
        this.jgnServer = jgnServer;
    }

    /**
     * The running playback stops before its next frame and skips its wait, and clearing the queue
     * also drops repeat flights that put themselves back.
     */
    public void stopPlaybackAndClearQueue() {
        repeat = false;
        breakFly = true;
        flyQueue.clear();
    }

    /**
     * A fresh snapshot per call: the current flight if one is playing, and the number still
     * queued.
     */
    public FlyState getState() {
        FlyState flyState = new FlyState();
        if (currentFly != null) {
            flyState.setCurrentPlayedFly(Flight.toFlight(currentFly));
        }
        flyState.setQueuedFlyCount(flyQueue.size());
        return flyState;
    }
}
