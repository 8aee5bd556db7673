import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// Keeps data for stages.

public class StageData {

    public static short[]   curShorts;
    public static int[]     curInts;
    public static boolean[] curBools;
    public static short[][] curShortGrid;
    public static byte[]    curByteRow;
    public static String[]  curNames;
    public static byte[][]  curByteGrid;
    public static byte[]    curFlagBytes;

    public static int     count       = 0;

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

    public static short[][]     shortsAll;
    public static int[][]       intsAll;
    public static boolean[][]   boolsAll;
    public static short[][][]   shortCubeAll;
    public static byte[][]      bytesAll;
    public static String[][]    namesAll;
    public static byte[][][]    bytesCubeAll;
    public static byte[][]      flagsAll;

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

    public static void loadData(String fileName, int stage) {
        DataInputStream in = new DataInputStream( fileName.getClass().getResourceAsStream(fileName) );
        try{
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

        byte size = in.readByte();
        bytesAll[idx] = new byte[size+headerPad];
        for(int k = 1; k <= size; k++){
            bytesAll[idx][k] = in.readByte();
        }

        bytesAll[idx][0] = (byte)recordType;
        size = in.readByte();
        shortsAll[idx] = new short[size+1];
        for(int k = 1; k < shortsAll[idx].length; k++){
            shortsAll[idx][k] = in.readShort();
        }
        shortsAll[idx][0] = (short)code;
        size = in.readByte();
        intsAll[idx] = new int[size];
        for(int k = 0; k < intsAll[idx].length; k++){
            intsAll[idx][k] = in.readInt();
        }
        size = in.readByte();
        boolsAll[idx] = new boolean[size];
        for(int k = 0; k < boolsAll[idx].length; k++){
            boolsAll[idx][k] = in.readBoolean();
        }

        size = in.readByte();
        namesAll[idx] = new String[size + 2];
        for(int k = 2; k < namesAll[idx].length; k++){
            namesAll[idx][k] = in.readUTF();
        }
        namesAll[idx][0] = title;
        namesAll[idx][1] = description;
        size = in.readByte();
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

        if(stage == 2){
            bytesAll[idx][bytesAll[idx].length-2] = in.readByte();
            bytesAll[idx][bytesAll[idx].length-1] = in.readByte();
        }

    }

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
        return buildRecord(stage, curByteRow[0]);

    }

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

    public static Item[] loadRecords(int stage, short[] IDList)
    {
        Item[] itemList = new Item[IDList.length];
        for (int i = 0; i < IDList.length; i++) {
            itemList[i] = loadRecord(stage, IDList[i]);
        }
        return itemList;
    }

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
            if (IDList[i] > -1) {
                Item item = loadRecord(stage, IDList[i]);
                if (matchesFlags(item, categoryFilter)) {
                    filteredItems.addElement(item);
                };
            }
        }
        Item[] filteredList = new Item[filteredItems.size()];
        for (int i = 0; i < filteredList.length; i++) {
            filteredList[i] = (Item)filteredItems.elementAt(i);
        }
        return filteredList;
    }

    public static Item buildRecord(int stage, int recordType)
    {

        Item loadedItem = new Item();

        switch (stage) {

            case 0:

                switch (recordType) {

                    case 0: {
                        loadedItem.stat1 = curByteRow[1];
                        loadedItem.stat2 = curByteRow[2];
                        loadedItem.stat3 = curByteRow[3];
                        loadedItem.stat4 = curByteRow[4];
                        loadedItem.stat5 = curByteRow[5];
                        loadedItem.stat6 = curByteRow[6];
                        loadedItem.stat7 = curByteRow[7];
                        loadedItem.stat8 = curByteRow[8];
                        loadedItem.stat9 = curByteRow[9];
                        loadedItem.stat10 = curByteRow[10];
                        loadedItem.stat11 = curByteRow[11];
                        loadedItem.shortG = curShorts[1];
                        loadedItem.shortH = curShorts[2];
                        loadedItem.shortI = curShorts[3];
                        loadedItem.shortA = curShorts[4];
                        loadedItem.shortB = curShorts[5];
                        loadedItem.shortJ = curShorts[6];
                        loadedItem.shortK = curShorts[7];
                        loadedItem.shortL = curShorts[8];
                        loadedItem.shortM = curShorts[9];
                        loadedItem.shortN = curShorts[10];
                        loadedItem.extraRow = curByteGrid[0];
                        loadedItem.flag1 = curFlagBytes[0];
                        loadedItem.flag2 = curFlagBytes[1];
                        loadedItem.flag3 = curFlagBytes[2];
                        break;
                    }

                    default: {
                        break;
                    }

                }
                break;

            case 1:
                switch (recordType) {

                    case 0: {
                        loadedItem.stat12 = curByteRow[1];
                        loadedItem.stat13 = curByteRow[2];
                        loadedItem.stat14 = curByteRow[3];
                        loadedItem.stat15 = curByteRow[4];
                        loadedItem.shortA = curShorts[1];
                        loadedItem.shortB = curShorts[2];
                        loadedItem.shortC = curShorts[3];
                        loadedItem.shortD = curShorts[4];
                        loadedItem.shortE = curShorts[5];
                        loadedItem.boolA = curBools[0];
                        loadedItem.boolB = curBools[1];
                        loadedItem.flag4 = curFlagBytes[0];
                        break;
                    }

                    case 1: {
                        loadedItem.stat1 = curByteRow[1];
                        loadedItem.shortA = curShorts[1];
                        loadedItem.shortB = curShorts[2];
                        loadedItem.shortF = curShorts[3];
                        loadedItem.flag4 = curFlagBytes[0];
                        loadedItem.flag3 = curFlagBytes[1];
                        loadedItem.flag2 = curFlagBytes[2];
                        break;
                    }

                    case 2: {
                        loadedItem.stat12 = curByteRow[1];
                        loadedItem.shortA = curShorts[1];
                        loadedItem.shortB = curShorts[2];
                        loadedItem.boolC = curBools[0];
                        loadedItem.boolD = curBools[1];
                        loadedItem.boolE = curBools[2];
                        loadedItem.boolF = curBools[3];
                        loadedItem.boolA = curBools[4];
                        loadedItem.flag4 = curFlagBytes[0];
                        break;
                    }

                    case 3: {
                        loadedItem.shortA = curShorts[1];
                        loadedItem.shortB = curShorts[2];
                        loadedItem.boolG = curBools[0];
                        loadedItem.textC = curNames[2];
                        loadedItem.flag5 = curFlagBytes[0];
                        break;
                    }

                    default: {
                        break;
                    }

                }
                break;

            case 2:
                switch (recordType) {

                    case 0: {
                        loadedItem.stat16 = curByteRow[1];
                        loadedItem.stat17 = curByteRow[2];
                        loadedItem.stat18 = curByteRow[3];
                        loadedItem.stat19 = curByteRow[4];
                        loadedItem.stat20 = curByteRow[5];
                        loadedItem.stat12 = curByteRow[6];
                        loadedItem.stat21 = curByteRow[7];
                        loadedItem.stat22 = curByteRow[8];
                        loadedItem.stat3 = curByteRow[9];
                        loadedItem.stat4 = curByteRow[10];
                        loadedItem.stat5 = curByteRow[11];
                        loadedItem.stat6 = curByteRow[12];
                        loadedItem.stat7 = curByteRow[13];
                        loadedItem.stat8 = curByteRow[14];
                        loadedItem.stat9 = curByteRow[15];
                        loadedItem.stat10 = curByteRow[16];
                        loadedItem.stat11 = curByteRow[17];
                        loadedItem.stat23 = curByteRow[18];
                        loadedItem.shortO = curShorts[1];
                        loadedItem.shortP = curShorts[2];
                        loadedItem.shortQ = curShorts[3];
                        loadedItem.shortR = curShorts[4];
                        loadedItem.shortS = curShorts[5];
                        loadedItem.boolH = curBools[0];
                        loadedItem.boolI = curBools[1];
                        loadedItem.boolJ = curBools[2];
                        loadedItem.boolK = curBools[3];
                        loadedItem.boolL = curBools[4];
                        loadedItem.textD = curNames[2];
                        loadedItem.textE = curNames[3];
                        loadedItem.flag4 = curFlagBytes[0];
                        loadedItem.flag6 = curFlagBytes[1];
                        loadedItem.flag7 = curFlagBytes[2];
                        loadedItem.flag8 = curFlagBytes[3];
                        loadedItem.flag9 = curFlagBytes[4];
                        loadedItem.flag10 = curFlagBytes[5];
                        loadedItem.flag11 = curFlagBytes[6];
                        loadedItem.flag12 = curFlagBytes[7];
                        loadedItem.flag13 = curFlagBytes[8];
                        break;
                    }

                    case 1: {
                        loadedItem.stat16 = curByteRow[1];
                        loadedItem.stat24 = curByteRow[2];
                        loadedItem.stat25 = curByteRow[3];
                        loadedItem.stat17 = curByteRow[4];
                        loadedItem.stat18 = curByteRow[5];
                        loadedItem.stat19 = curByteRow[6];
                        loadedItem.stat12 = curByteRow[7];
                        loadedItem.stat26 = curByteRow[8];
                        loadedItem.stat27 = curByteRow[9];
                        loadedItem.stat28 = curByteRow[10];
                        loadedItem.stat29 = curByteRow[11];
                        loadedItem.stat23 = curByteRow[12];
                        loadedItem.shortT = curShorts[1];
                        loadedItem.shortU = curShorts[2];
                        loadedItem.shortO = curShorts[3];
                        loadedItem.shortP = curShorts[4];
                        loadedItem.shortQ = curShorts[5];
                        loadedItem.shortV = curShorts[6];
                        loadedItem.shortS = curShorts[7];
                        loadedItem.boolB = curBools[0];
                        loadedItem.boolH = curBools[1];
                        loadedItem.boolI = curBools[2];
                        loadedItem.boolJ = curBools[3];
                        loadedItem.boolK = curBools[4];
                        loadedItem.boolL = curBools[5];
                        loadedItem.textD = curNames[2];
                        loadedItem.textE = curNames[3];
                        loadedItem.flag4 = curFlagBytes[0];
                        loadedItem.flag9 = curFlagBytes[1];
                        loadedItem.flag10 = curFlagBytes[2];
                        loadedItem.flag11 = curFlagBytes[3];
                        loadedItem.flag12 = curFlagBytes[4];
                        loadedItem.flag13 = curFlagBytes[5];
                        break;
                    }

                    case 2: {
                        loadedItem.stat16 = curByteRow[1];
                        loadedItem.stat30 = curByteRow[2];
                        loadedItem.stat31 = curByteRow[3];
                        loadedItem.stat28 = curByteRow[4];
                        loadedItem.stat29 = curByteRow[5];
                        loadedItem.stat23 = curByteRow[6];
                        loadedItem.shortJ = curShorts[1];
                        loadedItem.shortK = curShorts[2];
                        loadedItem.shortL = curShorts[3];
                        loadedItem.shortM = curShorts[4];
                        loadedItem.shortN = curShorts[5];
                        loadedItem.shortW = curShorts[6];
                        loadedItem.shortG = curShorts[7];
                        loadedItem.shortH = curShorts[8];
                        loadedItem.shortI = curShorts[9];
                        loadedItem.gridA = curShortGrid[0];
                        loadedItem.gridB = curShortGrid[1];
                        loadedItem.textD = curNames[2];
                        loadedItem.textE = curNames[3];
                        loadedItem.flag7 = curFlagBytes[0];
                        loadedItem.flag9 = curFlagBytes[1];
                        break;
                    }
                    default: {
                        break;
                    }

                }
                // stage 2 records end with two extra bytes
                loadedItem.penultimate = curByteRow[curByteRow.length - 2];
                loadedItem.last = curByteRow[curByteRow.length - 1];
                break;

            default:
                break;

        }

        // Header fields shared by every record
        loadedItem.type = curByteRow[0];
        loadedItem.title = curNames[0];
        loadedItem.description = curNames[1];
        loadedItem.code = curShorts[0];
        loadedItem.bind(stage);

        return loadedItem;

    }

}
