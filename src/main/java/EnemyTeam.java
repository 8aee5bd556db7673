/*
 * Reads one enemy team from /EnemyTeam.bin: the wave given to the constructor picks a byte offset
 * in StageData.offsetTable, and the record there sets the inherited header fields and the unit id
 * list.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class EnemyTeam extends UnitGroup {

	public EnemyTeam(int wave){
		version = (short)wave;
	}

	public void resetDelay(){
		speed = 1000;
	}

	public void loadEnemyTeam(){

		String fileName = "/EnemyTeam.bin";
		DataInputStream in = new DataInputStream( fileName.getClass().getResourceAsStream(fileName) );
		try{
			// For example, wave 3 reads and discards the first 26 bytes.
			in.readFully( new byte[StageData.offsetTable[version]] );
			version = in.readShort();
			activeCount = in.readShort();
			unitIds = new short[activeCount];

			for(int i = 0; i < activeCount; i++){
				// unit ids
				unitIds[i] = in.readShort();
			}
			units = new Enemy[activeCount];

			in.close();
			in = null;
		}
		catch(IOException e){
		}


	}

	public Fighter chooseUnit(int action){
		return null;
	}

}
