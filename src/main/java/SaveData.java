/**
 * Saves the high score and one in-progress game in two MIDP record stores, "score" and "temp",
 * that are each rewritten to hold a single record. The score is stored as a 4-byte big-endian int.
 * A game save packs static state from GameCanvas, Obstacle and Turret into a byte array whose
 * length grows with the stone count. Writers delete the store and re-create it with one new
 * record, so readers can take the first record id they enumerate. The two static handles are
 * opened and closed within each method, except replaceScoreRecord, which expects scoreStore to be
 * open already.
 */
public class SaveData {
    static javax.microedition.rms.RecordStore scoreStore = null;
    static javax.microedition.rms.RecordStore tempStore = null;
    public static int highScore;
    public static byte[] saveBuffer;


    SaveData() {
    }

    /**
     * Writes the current GameCanvas.score big-endian; for example, 1000 (0x000003E8) becomes the
     * bytes 0, 0, 3 and 0xE8.
     */
    public static void saveScore() {
        byte[] rawScore = new byte[4];

        try {
            rawScore[0] = (byte) ((GameCanvas.score >> 24) & 0xFF);
            rawScore[1] = (byte) ((GameCanvas.score >> 16) & 0xFF);
            rawScore[2] = (byte) ((GameCanvas.score >> 8) & 0xFF);
            rawScore[3] = (byte) (GameCanvas.score & 0xFF);

            // hasScoreRecord closes the store before this delete, and MIDP refuses to delete a
            // store its MIDlet has open. Both branches end with exactly one record in the store.
            if (hasScoreRecord()) {
                deleteScoreStore();
                scoreStore = javax.microedition.rms.RecordStore.openRecordStore("score", true);
                scoreStore.addRecord(rawScore, 0, rawScore.length);
                closeScoreStore();
            } else {
                scoreStore = javax.microedition.rms.RecordStore.openRecordStore("score", true);
                scoreStore.addRecord(rawScore, 0, rawScore.length);
                closeScoreStore();
            }

        } catch (javax.microedition.rms.RecordStoreException rse) {
            System.err.println("ft");
        }
    }

    public static void loadScore() {
        // highScore stays 0 when there is no record or the read fails.
        highScore = 0;
        if (hasScoreRecord()) {
            try {
                byte[] rawScore;

                scoreStore = javax.microedition.rms.RecordStore.openRecordStore("score", true);
                javax.microedition.rms.RecordEnumeration re = scoreStore.enumerateRecords(null, null, false);

                int index = re.nextRecordId();
                rawScore = scoreStore.getRecord(index);

                // Masking undoes byte sign extension: byte 0xE8 is -24, but -24 & 0xFF gives 232.
                highScore = (rawScore[0] << 24 & 0xFF000000) + (rawScore[1] << 16 & 0x00FF0000) +
                        (rawScore[2] << 8 & 0x0000FF00) + (rawScore[3] & 0x000000FF);
                closeScoreStore();
            } catch (javax.microedition.rms.RecordStoreNotOpenException rsnoe) {
            } catch (javax.microedition.rms.RecordStoreException rse) {
                System.err.println(rse.getMessage());
            }
        }
    }

    public static void deleteScoreStore() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("score");
        } catch (javax.microedition.rms.RecordStoreException rse) {
            System.err.println(rse.getMessage());
        }
    }

    public static void deleteTempStore() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("temp");
        } catch (javax.microedition.rms.RecordStoreException rse) {
            System.err.println(rse.getMessage());
        }
    }

    /**
     * Needs scoreStore open on entry. It copies the first record, closes the store so it can be
     * deleted, and re-creates the store holding only that record.
     */
    public static void replaceScoreRecord() {
        try {
            byte[] rawScore;
            javax.microedition.rms.RecordEnumeration re = scoreStore.enumerateRecords(null, null, false);
            int index = re.nextRecordId();
            rawScore = scoreStore.getRecord(index);
            closeScoreStore();
            deleteScoreStore();
            scoreStore = javax.microedition.rms.RecordStore.openRecordStore("score", true);
            scoreStore.addRecord(rawScore, 0, rawScore.length);
            closeScoreStore();
        } catch (javax.microedition.rms.RecordStoreException rse) {
        	System.err.println(rse.getMessage());
        }
    }

    /**
     * Opening with create set makes an empty "temp" store if none exists; the result is false when
     * the store is empty or cannot be opened.
     */
    public static boolean hasTempSave() {
        boolean saveExists = false;

        try {
            tempStore = javax.microedition.rms.RecordStore.openRecordStore("temp", true);
            saveExists = tempStore.enumerateRecords(null, null, false).hasNextElement();
            closeTempStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
        }
        return saveExists;
    }

    public static void saveGame() {
        // Layout: bytes 0-25 are fixed fields, stones take two bytes each from index 26, and the
        // last three fields sit at 28+2n to 30+2n. For 3 stones the array is 37 bytes, the stones
        // fill 26-31, bytes 32-33 stay zero, and 34-36 hold coverTimer and the two speeds.
        saveBuffer = new byte[31 + (2 * GameCanvas.stoneCount)];

        try {
            // Only the low byte of each position is kept. The loader's coordinate() turns values
            // above 208 back into negatives: x = -10 is stored as 246 and reloads as -10.
            saveBuffer[0] = (byte) (GameCanvas.bomberX & 0xFF);
            saveBuffer[1] = (byte) (GameCanvas.bomberY & 0xFF);
            saveBuffer[2] = (byte) (GameCanvas.health & 0xFF);
            // The game save keeps only the low 16 bits of the score, so 70000 (0x11170) reloads as
            // 4464 (0x1170).
            saveBuffer[3] = (byte) ((GameCanvas.score >> 8) & 0xFF);
            saveBuffer[4] = (byte) (GameCanvas.score & 0xFF);
            saveBuffer[5] = (byte) (GameCanvas.tickCount & 0xFF);
            // The rocket position is zero when no rocket is flying; byte 25 records separately
            // whether one is.
            saveBuffer[6] = (GameCanvas.firedRocketImage == null) ? 0x00 : (byte) (GameCanvas.rocketX & 0xFF);
            saveBuffer[7] = (GameCanvas.firedRocketImage == null) ? 0x00 : (byte) (GameCanvas.rocketY & 0xFF);
            for (int t = 0; t < 5; t++) {
                if (GameCanvas.clouds[t] != null) {
                    // On load, a slot whose stored x is 0 becomes null, so a cloud at x = 0 is not
                    // restored.
                    saveBuffer[8 + (t * 2)] = (byte) (GameCanvas.clouds[t].x & 0xFF);
                    saveBuffer[9 + (t * 2)] = (byte) (GameCanvas.clouds[t].y & 0xFF);
                } else {
                    saveBuffer[8 + (t * 2)] = 0x00;
                    saveBuffer[9 + (t * 2)] = 0x00;
                }
            }
            // Bomber image code: 0 normal, 1 damaged, 2 any other image; loadGame maps 2 to
            // coverImage.
            if (GameCanvas.currentBomber == GameCanvas.bomberImage) {
                saveBuffer[18] = 0x00;
            } else if (GameCanvas.currentBomber == GameCanvas.damagedBomberImage) {
                saveBuffer[18] = 0x01;
            } else {
                saveBuffer[18] = 0x02;
            }
            // Powerup codes 1-5 match the cases in loadGame, which rebuild the Powerup and pick
            // its image; 0 means none.
            if (GameCanvas.powerup == null) {
                saveBuffer[19] = 0x00;
            } else if (GameCanvas.powerup.kind == "smallMedic") {
                saveBuffer[19] = 0x01;
            } else if (GameCanvas.powerup.kind == "bigMedic") {
                saveBuffer[19] = 0x02;
            } else if (GameCanvas.powerup.kind == "coverCase") {
                saveBuffer[19] = 0x03;
            } else if (GameCanvas.powerup.kind == "rocketCase") {
                saveBuffer[19] = 0x04;
            } else if (GameCanvas.powerup.kind == "nopowerArea") {
                saveBuffer[19] = 0x05;
            }
            saveBuffer[20] = (GameCanvas.powerup == null) ? 0x00 : (byte) GameCanvas.powerup.x;
            saveBuffer[21] = (GameCanvas.powerup == null) ? 0x00 : (byte) GameCanvas.powerup.y;
            // These fields are stored as single bytes without conversion.
            saveBuffer[22] = GameCanvas.rocketCount;
            saveBuffer[23] = GameCanvas.noPowerTimer;
            saveBuffer[24] = GameCanvas.stoneCount;
            saveBuffer[25] = (byte) ((GameCanvas.firedRocketImage == null) ? 0 : 1);
            for (int t = 0; t < GameCanvas.stoneCount; t++) {
                if (GameCanvas.stones[t] != null) {
                    saveBuffer[26 + (t * 2)] = (byte) (GameCanvas.stones[t].x & 0xFF);
                    saveBuffer[27 + (t * 2)] = (byte) (GameCanvas.stones[t].y & 0xFF);
                } else {
                    saveBuffer[26 + (t * 2)] = 0x00;
                    saveBuffer[27 + (t * 2)] = 0x00;
                }
            }

            // These offsets depend on stoneCount, so stoneCount must not change between building
            // the stone slots and writing these bytes.
            saveBuffer[28 + (2 * GameCanvas.stoneCount)] = GameCanvas.coverTimer;
            saveBuffer[29 + (2 * GameCanvas.stoneCount)] = Obstacle.speed;
            saveBuffer[30 + (2 * GameCanvas.stoneCount)] = Turret.speed;

            if (hasTempSave()) {
                deleteTempStore();
                tempStore = javax.microedition.rms.RecordStore.openRecordStore("temp", true);
                tempStore.addRecord(saveBuffer, 0, saveBuffer.length);
                closeTempStore();
            } else {
                tempStore = javax.microedition.rms.RecordStore.openRecordStore("temp", true);
                tempStore.addRecord(saveBuffer, 0, saveBuffer.length);
                closeTempStore();
            }
        } catch (javax.microedition.rms.RecordStoreException rsnoe) {

        } catch (java.lang.NullPointerException npe) {
            System.err.println(npe.getMessage());
        }
    }

    public static void loadGame() {
        try {
            // If "temp" is empty, nextRecordId throws a RecordStoreException; the catch below then
            // returns with no game state restored, so hasTempSave should be checked first.
            tempStore = javax.microedition.rms.RecordStore.openRecordStore("temp", true);
            javax.microedition.rms.RecordEnumeration re = tempStore.enumerateRecords(null, null, false);
            int index = re.nextRecordId();
            saveBuffer = tempStore.getRecord(index);


            // bomberX is read unsigned and falls back to 20 when above 176; other positions go
            // through coordinate().
            GameCanvas.bomberX = ((saveBuffer[0] & 0xFF) <= 176) ? (saveBuffer[0] & 0xFF) : 20;
            GameCanvas.bomberY = coordinate(saveBuffer[1]);// 飞机在屏幕顶端之上时为负
            // health and tickCount come back as signed bytes, so they reload unchanged only within
            // 0..127.
            GameCanvas.health = saveBuffer[2];
            // Rebuilds the 16-bit score: bytes 0x11 and 0x70 give 4464.
            GameCanvas.score = (saveBuffer[3] << 8 & 0x0000FF00) + (saveBuffer[4] & 0x000000FF);
            GameCanvas.tickCount = saveBuffer[5];
            GameCanvas.rocketX = coordinate(saveBuffer[6]);
            GameCanvas.rocketY = coordinate(saveBuffer[7]);

            for (int t = 0; t < 5; t++) {
                // A zero x byte marks an empty cloud slot, the value saveGame writes for null
                // clouds.
                if (saveBuffer[8 + (t * 2)] == 0) {
                    GameCanvas.clouds[t] = null;
                } else {
                    GameCanvas.clouds[t] = new Turret(coordinate(saveBuffer[8 + (t * 2)]), coordinate(saveBuffer[9 + (t * 2)]));
                }
            }

            // An unknown code leaves currentBomber as it was.
            switch (saveBuffer[18]) {
                case 0x00:
                    GameCanvas.currentBomber = GameCanvas.bomberImage;
                    break;
                case 0x01:
                    GameCanvas.currentBomber = GameCanvas.damagedBomberImage;
                    break;
                case 0x02:
                    GameCanvas.currentBomber = GameCanvas.coverImage;
                    break;
            }
            // Besides the Powerup, each code sets the matching powerupImage; an unknown code
            // leaves both unchanged.
            switch (saveBuffer[19]) {
                case 0x00:
                    GameCanvas.powerup = null;
                    break;
                case 0x01:
                    GameCanvas.powerup = new Powerup("smallMedic", coordinate(saveBuffer[20]), coordinate(saveBuffer[21]));
                    GameCanvas.powerupImage = GameCanvas.smallMedicImage;
                    break;
                case 0x02:
                    GameCanvas.powerup = new Powerup("bigMedic", coordinate(saveBuffer[20]), coordinate(saveBuffer[21]));
                    GameCanvas.powerupImage = GameCanvas.bigMedicImage;
                    break;
                case 0x03:
                    GameCanvas.powerup = new Powerup("coverCase", coordinate(saveBuffer[20]), coordinate(saveBuffer[21]));
                    GameCanvas.powerupImage = GameCanvas.coverCaseImage;
                    break;
                case 0x04:
                    GameCanvas.powerup = new Powerup("rocketCase", coordinate(saveBuffer[20]), coordinate(saveBuffer[21]));
                    GameCanvas.powerupImage = GameCanvas.rocketCaseImage;
                    break;
                case 0x05:
                    GameCanvas.powerup = new Powerup("nopowerArea", coordinate(saveBuffer[20]), coordinate(saveBuffer[21]));
                    GameCanvas.powerupImage = GameCanvas.noPowerAreaImage;
                    break;
            }
            GameCanvas.rocketCount = saveBuffer[22];
            GameCanvas.noPowerTimer = saveBuffer[23];
            // stoneCount must be restored before the stone loop and before the trailing offsets
            // are computed from it.
            GameCanvas.stoneCount = saveBuffer[24];
            GameCanvas.firedRocketImage = (saveBuffer[25] == 1) ? GameCanvas.rocketImage : null;

            // GameCanvas.stones must have room for stoneCount entries, since elements are assigned
            // into it.
            for (int t = 0; t < GameCanvas.stoneCount; t++) {
                if (saveBuffer[26 + (t * 2)] == 0) {
                    GameCanvas.stones[t] = null;
                } else {
                    GameCanvas.stones[t] = new Obstacle(coordinate(saveBuffer[26 + (2 * t)]), coordinate(saveBuffer[27 + (2 * t)]));
                }
            }

            GameCanvas.coverTimer = saveBuffer[28 + (2 * GameCanvas.stoneCount)];
            Obstacle.speed = saveBuffer[29 + (2 * GameCanvas.stoneCount)];
            Turret.speed = saveBuffer[30 + (2 * GameCanvas.stoneCount)];

            closeTempStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
        }
    }

    private static int coordinate(byte b) {// 坐标按无符号字节存，大于 208 的是屏幕左边或顶端之外的负坐标
        // For example, byte 0xF6 gives 246, which is above 208, so the signed value -10 is
        // returned; byte 150 stays 150.
        return ((b & 0xFF) <= 208) ? (b & 0xFF) : b;
    }

    /**
     * Opening with create set makes an empty "score" store on the first call; returns false when
     * it is empty or cannot be opened.
     */
    public static boolean hasScoreRecord() {
    	boolean recordExists = false;
        
        try {
            scoreStore = javax.microedition.rms.RecordStore.openRecordStore("score", true);
            recordExists = scoreStore.enumerateRecords(null, null, false).hasNextElement();
            closeScoreStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }
        return recordExists;
    }

    /**
     * Returns true when no score record exists. Otherwise the stored value must be strictly lower
     * than GameCanvas.score, so an equal score returns false.
     */
    public static boolean isBetterThanStored() {
    	byte[] rawScore = new byte[4];

        if (hasScoreRecord()) {
            try {
                scoreStore = javax.microedition.rms.RecordStore.openRecordStore("score", true);
                int recId = scoreStore.enumerateRecords(null, null, false).nextRecordId();
                rawScore = scoreStore.getRecord(recId);
                closeScoreStore();
            } catch (javax.microedition.rms.RecordStoreException e) {
                e.printStackTrace();
            }
            
            int scoreInStore = (rawScore[0]<<24 & 0xFF000000)+ 
            		(rawScore[1]<<16 & 0x00FF0000)+ 
            		(rawScore[2]<<8 & 0x0000FF00)+ 
            		(rawScore[3] & 0x000000FF);
            if(scoreInStore < GameCanvas.score) return true;
            else return false;
        } else return true;
    }

    /**
     * Does nothing when no handle was ever opened.
     */
    public static void closeScoreStore() {
        try {
            if (scoreStore != null) {
                scoreStore.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        }
    }

    public static void closeTempStore() {
        try {
            if (tempStore != null) {
                tempStore.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        }
    }
}
