/*
 * Loads record tables from a resource file and turns single records into Item objects. loadData
 * reads a count and then that many records into the staging *All arrays, and selectStage points
 * one of three stage slots (0, 1 or 2) at them. Because the next load allocates fresh staging
 * arrays, earlier slots keep their data. loadRecord places one record's arrays in the shared cur*
 * fields, and buildRecord maps fixed positions in them onto Item fields by stage and record type,
 * so a stage must be loaded before its records are read. offsetTable holds byte offsets used to
 * seek within /EnemyTeam.bin.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// Keeps data for stages.

public class StageData {

    /**
     * Arrays of the record last chosen by loadRecord; buildRecord reads only these, and the next
     * loadRecord replaces them.
     */
    public static short[]   curShorts;
    public static int[]     curInts;
    public static boolean[] curBools;
    public static short[][] curShortGrid;
    public static byte[]    curByteRow;
    public static String[]  curNames;
    public static byte[][]  curByteGrid;
    public static byte[]    curFlagBytes;

    public static int     count       = 0;

    /**
     * Stage 1 slot, set by selectStage(1); each outer index is a record index, and the stage 0 and
     * stage 2 slots below follow the same rule.
     */
    public static short[][]     shortsStage1;
    public static int[][]       intsStage1;
    public static boolean[][]   boolsStage1;
    public static short[][][]   shortCubeStage1;
    public static byte[][]      bytesStage1;
    public static String[][]    namesStage1;
    public static byte[][][]    bytesCubeStage1;
    public static byte[][]      flagsStage1;

    public static int     count0      = 0;

    public static short[][]     shortsStage0;
    public static int[][]       intsStage0;
    public static boolean[][]   boolsStage0;
    public static short[][][]   shortCubeStage0;
    public static byte[][]      bytesStage0;
    public static String[][]    namesStage0;
    public static byte[][][]    bytesCubeStage0;
    public static byte[][]      flagsStage0;

    public static int     count1      = 0;

    public static short[][]     shortsStage2;
    public static int[][]       intsStage2;
    public static boolean[][]   boolsStage2;
    public static short[][][]   shortCubeStage2;
    public static byte[][]      bytesStage2;
    public static String[][]    namesStage2;
    public static byte[][][]    bytesCubeStage2;
    public static byte[][]      flagsStage2;

    public static String[][]    namesScratch;
    public static byte[]        extraBytes;

    /**
     * Staging tables for the file being loaded: allocateTables sizes the outer arrays and
     * readRecord fills one row per record.
     */
    public static short[][]     shortsAll;
    public static int[][]       intsAll;
    public static boolean[][]   boolsAll;
    public static short[][][]   shortCubeAll;
    public static byte[][]      bytesAll;
    public static String[][]    namesAll;
    public static byte[][][]    bytesCubeAll;
    public static byte[][]      flagsAll;

    /**
     * Extra slots added to each bytesAll row beyond its section data: 1 for the type byte at index
     * 0, or 3 for stage 2, whose last two slots take the trailing bytes.
     */
    private static int headerPad = 0;

    // Byte offsets of the team records in /EnemyTeam.bin
    public static final int[] offsetTable = new int[]{
        2,8,16,26,36,46,58,66,76,86,
        96,106,116,126,138,148,162,172,
        186,200,214,228,242,256,270,284,298,
        312,326,340,354,368,382,396,410,
        424,438,452,466,480,490,496,502,
        508,514,520,534,540,554,560,566,
        572,578,586,594,600,610,616,622,
        628,634,640,646,652,658,664,670
    };

    /**
     * Reads a big-endian short record count, then that many records into indices 0 to count - 1; a
     * count of 5, for example, fills rows 0 to 4. An IOException ends the read and skips
     * selectStage, so the stage slot keeps its previous tables.
     */
    public static void loadData(String fileName, int stage) {
        DataInputStream in = new DataInputStream( fileName.getClass().getResourceAsStream(fileName) );
        try{
            // readShort is signed, so the count must stay below 32768.
            int length = in.readShort();

            allocateTables(length);

            for(int i = 0; i < length; i++){

                readRecord(i, in, stage);

            }

            selectStage(stage);

        }
        catch(IOException e){
        }
        try{
            in.close();
        }
        catch(IOException e){
        }
    }

    /**
     * Each record is a type byte, a title and a description as UTF strings, and a short code. Then
     * come sections, each led by a length byte: bytes, shorts, ints, booleans, strings, a byte
     * grid and a short grid (each grid row with its own length byte), and flag bytes. Stage 2
     * records end with two more bytes.
     */
    private static void readRecord(int idx, java.io.DataInputStream in, int stage) throws IOException {
        int recordType = in.readByte();
        String title = in.readUTF();
        String description = in.readUTF();
        int code = in.readShort();

        // stage 2 records keep two extra trailing bytes
        if(stage == 2){
            headerPad = 3;
        }
        else{
            headerPad = 1;
        }

        // Lengths are read as signed bytes, so each section holds at most 127 entries.
        byte size = in.readByte();
        // Section bytes go to indices 1 to size. With size 9 in stage 0 the row has 10 slots; with
        // size 18 in stage 2 it has 21, and slots 19 and 20 are filled at the end.
        bytesAll[idx] = new byte[size+headerPad];
        for(int k = 1; k <= size; k++){
            bytesAll[idx][k] = in.readByte();
        }

        // Index 0 holds the record type, which loadRecord passes on to buildRecord.
        bytesAll[idx][0] = (byte)recordType;
        size = in.readByte();
        // One extra slot keeps the code at index 0 and the section shorts at 1 to size.
        shortsAll[idx] = new short[size+1];
        for(int k = 1; k < shortsAll[idx].length; k++){
            shortsAll[idx][k] = in.readShort();
        }
        shortsAll[idx][0] = (short)code;
        size = in.readByte();
        intsAll[idx] = new int[size];
        // Ints and booleans have no reserved slots and start at index 0.
        for(int k = 0; k < intsAll[idx].length; k++){
            intsAll[idx][k] = in.readInt();
        }
        size = in.readByte();
        boolsAll[idx] = new boolean[size];
        for(int k = 0; k < boolsAll[idx].length; k++){
            boolsAll[idx][k] = in.readBoolean();
        }

        size = in.readByte();
        // Two extra slots keep the title at 0 and the description at 1, so the section strings
        // start at index 2.
        namesAll[idx] = new String[size + 2];
        for(int k = 2; k < namesAll[idx].length; k++){
            namesAll[idx][k] = in.readUTF();
        }
        namesAll[idx][0] = title;
        namesAll[idx][1] = description;
        size = in.readByte();
        // The row count comes first, then each row has its own length byte, so rows may differ in
        // length.
        bytesCubeAll[idx] = new byte[size][];
        for(int row = 0; row < bytesCubeAll[idx].length; row++){
            size = in.readByte();
            bytesCubeAll[idx][row] = new byte[size];
            for(int col = 0; col < bytesCubeAll[idx][row].length; col++){
                byte value = in.readByte();
                bytesCubeAll[idx][row][col] = value;
            }
        }
        size = in.readByte();
        shortCubeAll[idx] = new short[size][];
        for(int row = 0; row < shortCubeAll[idx].length; row++){
            size = in.readByte();
            shortCubeAll[idx][row] = new short[size];
            for(int col = 0; col < shortCubeAll[idx][row].length; col++){
                int value = in.readShort();
                shortCubeAll[idx][row][col] = (short)value;
            }
        }
        size = in.readByte();
        flagsAll[idx] = new byte[size];
        for(int k = 0; k < flagsAll[idx].length; k++){
            byte value = in.readByte();
            flagsAll[idx][k] = value;
        }

        // Fills the two slots reserved by headerPad, which buildRecord reads as the stage 2
        // prerequisite id.
        if(stage == 2){
            bytesAll[idx][bytesAll[idx].length-2] = in.readByte();
            bytesAll[idx][bytesAll[idx].length-1] = in.readByte();
        }

    }

    /**
     * Assigns references without copying, so the slot shares arrays with the *All fields until the
     * next allocateTables; any other stage value does nothing.
     */
    public static void selectStage(int stage){
        switch(stage){
            case 0:
                shortsStage0 = shortsAll;
                intsStage0 = intsAll;
                boolsStage0 = boolsAll;
                shortCubeStage0 = shortCubeAll;
                bytesStage0 = bytesAll;
                namesStage0 = namesAll;
                bytesCubeStage0 = bytesCubeAll;
                flagsStage0 = flagsAll;
                break;
            case 1:
                shortsStage1 = shortsAll;
                intsStage1 = intsAll;
                boolsStage1 = boolsAll;
                shortCubeStage1 = shortCubeAll;
                bytesStage1 = bytesAll;
                namesStage1 = namesAll;
                bytesCubeStage1 = bytesCubeAll;
                flagsStage1 = flagsAll;
                break;
            case 2:
                shortsStage2 = shortsAll;
                intsStage2 = intsAll;
                boolsStage2 = boolsAll;
                shortCubeStage2 = shortCubeAll;
                bytesStage2 = bytesAll;
                namesStage2 = namesAll;
                bytesCubeStage2 = bytesCubeAll;
                flagsStage2 = flagsAll;
                break;
            default:
        }
    }

    /**
     * The stage must already be loaded and recordIndex must lie within its table. For an unknown
     * stage the cur* fields keep the previous record, and buildRecord sets only its header fields.
     */
    public static Item loadRecord(int stage, int recordIndex){

        switch(stage){
            case 0:
                curShorts = shortsStage0[recordIndex];
                curInts = intsStage0[recordIndex];
                curBools = boolsStage0[recordIndex];
                curShortGrid = shortCubeStage0[recordIndex];
                curByteRow = bytesStage0[recordIndex];
                curNames = namesStage0[recordIndex];
                curByteGrid = bytesCubeStage0[recordIndex];
                curFlagBytes = flagsStage0[recordIndex];
                break;
            case 1:
                curShorts = shortsStage1[recordIndex];
                curInts = intsStage1[recordIndex];
                curBools = boolsStage1[recordIndex];
                curShortGrid = shortCubeStage1[recordIndex];
                curByteRow = bytesStage1[recordIndex];
                curNames = namesStage1[recordIndex];
                curByteGrid = bytesCubeStage1[recordIndex];
                curFlagBytes = flagsStage1[recordIndex];
                break;
            case 2:
                curShorts = shortsStage2[recordIndex];
                curInts = intsStage2[recordIndex];
                curBools = boolsStage2[recordIndex];
                curShortGrid = shortCubeStage2[recordIndex];
                curByteRow = bytesStage2[recordIndex];
                curNames = namesStage2[recordIndex];
                curByteGrid = bytesCubeStage2[recordIndex];
                curFlagBytes = flagsStage2[recordIndex];
                break;
            default:
        }
        // Index 0 of the byte row is the record type stored by readRecord.
        return buildRecord(stage, curByteRow[0]);

    }

    /**
     * Only the outer arrays are created here; readRecord creates each row.
     */
    public static void allocateTables(int length){
        bytesAll = new byte[length][];
        shortsAll = new short[length][];
        intsAll = new int[length][];
        boolsAll = new boolean[length][];
        shortCubeAll = new short[length][][];
        flagsAll = new byte[length][];
        namesAll = new String[length][];
        bytesCubeAll = new byte[length][][];
    }

    /**
     * Returns one Item per id in the same order. Unlike loadFilteredRecords it skips no ids, so
     * each id must be a valid record index.
     */
    public static Item[] loadRecords(int stage, short[] IDList)
    {
        Item[] itemList = new Item[IDList.length];
        for (int i = 0; i < IDList.length; i++) {
            itemList[i] = loadRecord(stage, IDList[i]);
        }
        return itemList;
    }

    /**
     * Type 0 matches bits 0x1, 0x800 or 0x400000; type 1 matches 0x2 or 0x800000; type 2 matches
     * 0x4 or 0x1000000; type 3 matches only 0x8; other types never match. For example, filter 0x6
     * accepts types 1 and 2.
     */
    private static boolean matchesFlags(Item item, int categoryFilter) {
        if (item.type == 0 && (categoryFilter & 0x1) != 0) {
            return true;
        } else if (item.type == 1 && (categoryFilter & 0x2) != 0) {
            return true;
        } else if (item.type == 2 && (categoryFilter & 0x4) != 0) {
            return true;
        } else if (item.type == 3 && (categoryFilter & 0x8) != 0) {
            return true;
        } else if (item.type == 0 && (categoryFilter & 0x800) != 0) {
            return true;
        } else if (item.type == 0 && (categoryFilter & 0x400000) != 0) {
            return true;
        } else if (item.type == 1 && (categoryFilter & 0x800000) != 0) {
            return true;
        } else if (item.type == 2 && (categoryFilter & 0x1000000) != 0) {
            return true;
        }
        return false;
    }

    public static Item[] loadFilteredRecords(int stage, short[] IDList, int categoryFilter) {
        Vector filteredItems = new Vector(IDList.length);
        for (int i = 0; i < IDList.length; i++) {
            // Negative ids mark empty slots and are skipped.
            if (IDList[i] > -1) {
                Item item = loadRecord(stage, IDList[i]);
                if (matchesFlags(item, categoryFilter)) {
                    filteredItems.addElement(item);
                };
            }
        }
        // Copies the matches into an array of exact size, keeping list order; no matches give an
        // empty array.
        Item[] filteredList = new Item[filteredItems.size()];
        for (int i = 0; i < filteredList.length; i++) {
            filteredList[i] = (Item)filteredItems.elementAt(i);
        }
        return filteredList;
    }

    /**
     * Maps fixed positions of the cur* arrays onto Item fields. Which positions are read depends
     * on stage and recordType, and any other combination sets only the shared header.
     */
    public static Item buildRecord(int stage, int recordType)
    {

        Item loadedItem = new Item();

        switch (stage) {

            case 0:

                // Stage 0 maps one type, reading byte row positions 1 to 9 and shorts 1 to 10.
                switch (recordType) {

                    case 0: {
                        loadedItem.kind = curByteRow[1];
                        loadedItem.classReq = curByteRow[2];
                        loadedItem.genderReq = curByteRow[3];
                        loadedItem.levelReq = curByteRow[4];
                        loadedItem.maxHpRatio = curByteRow[5];
                        loadedItem.maxMpRatio = curByteRow[6];
                        loadedItem.hpCapRatio = curByteRow[7];
                        loadedItem.mpCapRatio = curByteRow[8];
                        loadedItem.hitBonus = curByteRow[9];
                        loadedItem.hpFlat = curShorts[1];
                        loadedItem.mpFlat = curShorts[2];
                        loadedItem.rageFlat = curShorts[3];
                        loadedItem.minDamageFlat = curShorts[4];
                        loadedItem.maxDamageFlat = curShorts[5];
                        loadedItem.armourFlat = curShorts[6];
                        loadedItem.dodgeFlat = curShorts[7];
                        loadedItem.critFlat = curShorts[8];
                        loadedItem.hitFlat = curShorts[9];
                        loadedItem.price = curShorts[10];
                        break;
                    }

                    default: {
                        break;
                    }

                }
                break;

            case 1:
                // Stage 1 maps types 0 to 3, and the same Item field may come from a byte, short
                // or flag position depending on the type.
                switch (recordType) {

                    case 0: {
                        loadedItem.kind = curByteRow[1];
                        loadedItem.targetCount = curByteRow[2];
                        loadedItem.hpDeltaPct = curByteRow[3];
                        loadedItem.mpDeltaPct = curByteRow[4];
                        loadedItem.price = curShorts[1];
                        loadedItem.levelReq = curShorts[2];
                        loadedItem.hpDeltaFlat = curShorts[3];
                        loadedItem.mpDeltaFlat = curShorts[4];
                        loadedItem.rageDeltaFlat = curShorts[5];
                        // Boolean 0 sets both reviveFlag and canUseWhenDead, and boolean 1 sets
                        // both skipReset and battleUsable.
                        loadedItem.reviveFlag = curBools[0];
                        loadedItem.canUseWhenDead = curBools[0];
                        loadedItem.skipReset = curBools[1];
                        loadedItem.battleUsable = curBools[1];
                        loadedItem.targetMode = curFlagBytes[0];
                        break;
                    }

                    case 1: {
                        loadedItem.kind = curByteRow[1];
                        loadedItem.price = curShorts[1];
                        loadedItem.levelReq = curShorts[2];
                        loadedItem.skillId = curShorts[3];
                        // classReq comes from flag byte 1 here, not from the byte row as in stage
                        // 0.
                        loadedItem.classReq = curFlagBytes[1];
                        break;
                    }

                    case 2: {
                        loadedItem.kind = curByteRow[1];
                        loadedItem.price = curShorts[1];
                        loadedItem.levelReq = curShorts[2];
                        loadedItem.clearsChill = curBools[0];
                        loadedItem.clearsBurn = curBools[1];
                        loadedItem.clearsFreeze = curBools[2];
                        loadedItem.fleeable = curBools[3];
                        loadedItem.battleUsable = curBools[4];
                        // skipReset is fixed to true for this type rather than read from the file.
                        loadedItem.skipReset = true;
                        loadedItem.targetMode = curFlagBytes[0];
                        break;
                    }

                    case 3: {
                        loadedItem.price = curShorts[1];
                        loadedItem.levelReq = curShorts[2];
                        // For this type kind is read from flag byte 0.
                        loadedItem.kind = curFlagBytes[0];
                        break;
                    }

                    default: {
                        break;
                    }

                }
                break;

            case 2:
                switch (recordType) {

                    // Reads byte row positions 1 to 14 and 18, shorts 2, 3 and 5, and flag bytes 0
                    // and 4 to 7.
                    case 0: {
                        loadedItem.targetMode = curByteRow[1];
                        loadedItem.targetCount = curByteRow[2];
                        loadedItem.hitOrder = curByteRow[3];
                        loadedItem.castAnimId = curByteRow[4];
                        loadedItem.hitAnimId = curByteRow[5];
                        loadedItem.skillLevelReq = curByteRow[6];
                        loadedItem.damageBonusPct = curByteRow[7];
                        loadedItem.defenseIgnore = curByteRow[8];
                        loadedItem.freezeChance = curByteRow[9];
                        loadedItem.freezeTurns = curByteRow[10];
                        loadedItem.burnChance = curByteRow[11];
                        loadedItem.burnTurns = curByteRow[12];
                        loadedItem.confuseChance = curByteRow[13];
                        loadedItem.confuseTurns = curByteRow[14];
                        loadedItem.animDelay = curByteRow[18];
                        loadedItem.hpFlat = curShorts[2];
                        loadedItem.mpFlat = curShorts[3];
                        loadedItem.rageFlat = curShorts[5];
                        loadedItem.followUp = curBools[0];
                        loadedItem.resetOwnSprites = curBools[1];
                        loadedItem.resetFoeSprites = curBools[2];
                        loadedItem.reviveFlag = curBools[3];
                        loadedItem.textColorMode = curFlagBytes[0];
                        loadedItem.screenEffect = curFlagBytes[4];
                        loadedItem.hpPct = curFlagBytes[5];
                        loadedItem.mpPct = curFlagBytes[6];
                        loadedItem.ragePct = curFlagBytes[7];
                        break;
                    }

                    // Type 1 orders its fields differently: byte row positions 1 to 12 give
                    // targeting, buff and animation values, and the booleans start at index 1.
                    case 1: {
                        loadedItem.targetMode = curByteRow[1];
                        loadedItem.hitAnimId = curByteRow[2];
                        loadedItem.buffTurns = curByteRow[3];
                        loadedItem.targetCount = curByteRow[4];
                        loadedItem.hitOrder = curByteRow[5];
                        loadedItem.castAnimId = curByteRow[6];
                        loadedItem.skillLevelReq = curByteRow[7];
                        loadedItem.buffHpPct = curByteRow[8];
                        loadedItem.buffRagePct = curByteRow[9];
                        loadedItem.armourRatePct = curByteRow[10];
                        loadedItem.damageRatePct = curByteRow[11];
                        loadedItem.animDelay = curByteRow[12];
                        loadedItem.buffHpFlat = curShorts[1];
                        loadedItem.buffRageFlat = curShorts[2];
                        loadedItem.hpFlat = curShorts[4];
                        loadedItem.mpFlat = curShorts[5];
                        loadedItem.rageFlat = curShorts[7];
                        loadedItem.followUp = curBools[1];
                        loadedItem.resetOwnSprites = curBools[2];
                        loadedItem.resetFoeSprites = curBools[3];
                        loadedItem.reviveFlag = curBools[4];
                        loadedItem.textColorMode = curFlagBytes[0];
                        loadedItem.screenEffect = curFlagBytes[1];
                        loadedItem.hpPct = curFlagBytes[2];
                        loadedItem.mpPct = curFlagBytes[3];
                        loadedItem.ragePct = curFlagBytes[4];
                        break;
                    }

                    // Type 2 reads byte row positions 1 to 6 and shorts 1 to 9 as ratio and flat
                    // stat values.
                    case 2: {
                        loadedItem.skillLevelReq = curByteRow[1];
                        loadedItem.maxHpRatio = curByteRow[2];
                        loadedItem.maxMpRatio = curByteRow[3];
                        loadedItem.hpCapRatio = curByteRow[4];
                        loadedItem.mpCapRatio = curByteRow[5];
                        loadedItem.hitBonus = curByteRow[6];
                        loadedItem.armourFlat = curShorts[1];
                        loadedItem.dodgeFlat = curShorts[2];
                        loadedItem.critFlat = curShorts[3];
                        loadedItem.hitFlat = curShorts[4];
                        loadedItem.minDamageFlat = curShorts[5];
                        loadedItem.maxDamageFlat = curShorts[6];
                        loadedItem.hpFlat = curShorts[7];
                        loadedItem.mpFlat = curShorts[8];
                        loadedItem.rageFlat = curShorts[9];
                        break;
                    }
                    default: {
                        break;
                    }

                }
                // skill records end with the id of the skill to learn first
                loadedItem.prereqId = (short) (curByteRow[curByteRow.length - 2] << 8 | curByteRow[curByteRow.length - 1] & 0xff);
                break;

            default:
                break;

        }

        // Header fields shared by every record
        loadedItem.type = curByteRow[0];
        // These are set after the switch, so every record, including unmapped types, gets its
        // type, name, description and id from the header slots that readRecord reserved.
        loadedItem.itemName = curNames[0];
        loadedItem.description = curNames[1];
        loadedItem.itemId = curShorts[0];

        return loadedItem;

    }

}
