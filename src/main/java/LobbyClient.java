/*
 * Sends binary requests to a lobby server over HTTP POST and parses its replies. Each public
 * request calls openRequest, which opens a fresh connection and writes protocol byte 3 plus a
 * message id, then writes its own fields. readResponse checks the HTTP status, the echoed protocol
 * byte and the reply id, and the caller reads the body and closes the connection. Credentials, a
 * 12-byte header and an optional signing key live in static fields set beforehand by setUserInfo,
 * setHeaderAndKey and setServerHost. Every error path closes the connection and records errorCode,
 * errorData and pendingException before throwing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class LobbyClient {

	/**
	 * Indexed by error code; the client itself raises codes 1, 21 and 22.
	 */
	private static final String[] errorMessages = { "Service Blocked", "Invalid Protocol", "Service Not Ready", "Service Unavailable" , 
								  		"Gameroom Locked", "Gamertag Occupied", "Authentication Failed", "Bad Parameter Format", 
								  		"Unknown Charset", "Unknown Game Room", "Game Room Full", "Forbidden Characters", 
										"Gamer Tag Blocked", "User Blocked", "Unknown Gamer Tag", "No More Chat Msgs To Send", 
										"Forbidden Words", "Game lounge full", "Game room unavaiblable", "Public quick game not allowed", 
										"Undefined Session Id", "Communication Error", "Unknown Error" };
	public static String serverUrl;
	private static HttpConnection connection;
	private static DataInputStream inputStream;
	private static DataOutputStream outputStream;
	/**
	 * Three big-endian 4-byte ints at offsets 0, 4 and 8; reportScore sends all 12 bytes,
	 * getScores only bytes 4 to 7.
	 */
	private static byte[] header = new byte[12];
	/**
	 * Fixed capacity, so setUserInfo needs gamerTagLen of at most 28 (and passwordLen of at most
	 * 32) or System.arraycopy throws.
	 */
	private static byte[] gamerTagBytes = new byte[28];		// gamer tag bytes
	private static int gamerTagLength = 0;								// gamerTag length
	private static byte[] passwordBytes = new byte[32];	// password bytes
	private static int passwordLength = 0;								// password length
	/**
	 * Holds the caller's array itself, not a copy.
	 */
	private static byte[] cidBytes = null;									// channel id bytes 
	private static int cidLength = 0;										// channel id length
	private static byte[] signKey = null;									// sent only if signer is switched ON
	/**
	 * Parallel arrays filled by getScores; index i in each refers to the same returned row.
	 */
	public static long[] ranks;
	public static byte[][] levels;
	public static byte[][] scoreInfos;
	public static byte[][] gamerTags;
	public static long[] scores;
	/**
	 * Set just before an error is thrown so callers can inspect errorCode and errorData; errorData
	 * is null for client-side errors.
	 */
	public static Exception pendingException;
	public static byte errorCode;
	public static byte[] errorData;		
	public static int requestCount = 0;
	
	// [proId][ifv][ocsg][gameId][Sig-KEY]
	public static void setHeaderAndKey(int i1, int i2, int i3, int i4, long keyVal) {
		// Counts i from 3 down to 0 while shifting right by 8, so the low byte lands last, e.g. i1
		// = 0x01020304 gives header[0..3] = 01 02 03 04.
		for (int i = 4; --i >= 0; i1 >>>= 8, i2 >>>= 8, i3 >>>= 8)
		{
			header[i] = (byte)i1;
			header[4 + i] = (byte)i2;
			header[8 + i] = (byte)i3;
		}
		
		// Set Sig-KEY
		if (0 != keyVal)	// if signer switched off, you must send 0 here
		{
			// Stored big-endian like the header; a zero keyVal leaves signKey unchanged.
			signKey = new byte[8];
			for (int i = 8; --i >= 0; keyVal >>>= 8)
			{
				signKey[i] = (byte)keyVal;
			}
		}
	}
	
	public static void setUserInfo(byte[] gamerTag, int gamerTagLen, byte[] password, int passwordLen, byte[] cid, int cidLen)
	{
		if (gamerTagLen > 0)
		{
			System.arraycopy(gamerTag, 0, gamerTagBytes, 0, gamerTagLen);
		}
		gamerTagLength = gamerTagLen;
		
		if (passwordLen > 0)
		{
			System.arraycopy(password, 0, passwordBytes, 0, passwordLen);
		}
		passwordLength = passwordLen;
		
		cidBytes = cid;
		cidLength = cidLen;
		// The password is masked in the log; tag and channel id are printed.
		System.out.println("setUserInfo, GamerTag(" + gamerTagLen + ") = " + (null != gamerTag ? new String(gamerTag, 0, gamerTagLen) : "") + 
						   ", Pwd(" + passwordLen + ") = ***" + 
						   ", CID(" + cidLen + ") = " + (null != cid ? new String(cid, 0, cidLen) : ""));
	}
	
	public static void setServerHost(String serverHost)
	{
		String suffix = "";
		if (serverHost.indexOf('/') < 0)
		{
			suffix = "/glbs/asn1";
		}
		serverUrl = "http://" + serverHost + suffix;
	}
	
	private static void openRequest(byte msgId) throws IOException {
	   	
		System.out.println(msgId + "@" + serverUrl);		 	
		// Only one connection and stream pair exists at a time, so any earlier one is closed
		// first.
		closeConnection();
		connection = (HttpConnection) Connector.open(serverUrl);  
		connection.setRequestMethod(HttpConnection.POST); 
		connection.setRequestProperty("Cache-Control", "no-cache");
		
		outputStream = new DataOutputStream(connection.openOutputStream()); //open the output stream
		outputStream.writeByte(3); //write the protocol ID
		outputStream.writeByte(msgId); //write the message ID
	}
	
	private static void closeConnection() {
		try {			
			// Each field is nulled after closing, so a repeated call does nothing.
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (IOException ioe) {
			// The connection is going to be closed anyway, so just return
		} 
	}
	
	/**
	 * Returns the reply message id for the caller to check; non-200 status raises code 21, a
	 * protocol byte other than 3 raises code 1, and id -128 carries a server error.
	 */
	private static byte readResponse() throws IOException, Exception {
		if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
			System.out.println("HTTP response != OK: " + connection.getResponseCode() + " " + connection.getResponseMessage()); 
			throwLobbyError((byte) 21); // note that throwLobbyError() closes the connection
		}

		inputStream = new DataInputStream(connection.openInputStream());
		byte b;
		if ((b = inputStream.readByte()) != 3) {
			System.out.println("wrong protocol ID in response: " + (b&0xFF)); 
			throwLobbyError((byte) 1); // note that throwLobbyError() closes the connection
		}
		byte msgId = inputStream.readByte();		                
		System.out.println("response msgId = " + msgId); 
		if (msgId == -128) {
			throwServerError(); // note that throwServerError() closes the connection
		}
		return msgId;
	}
	
	private static void throwServerError() throws IOException, Exception {
		pendingException = new Exception();

		// Body is a code byte, an unsigned length byte, then that many bytes, e.g. 05 02 AA BB
		// gives errorCode 5 and errorData {AA, BB}; it is read before closing the stream.
		errorCode = inputStream.readByte();			
		errorData = new byte[inputStream.readUnsignedByte()];
		inputStream.readFully(errorData);
		closeConnection();

		throw pendingException;
	}
	
	private static void throwProtocolError() throws IOException, Exception {
		throwLobbyError((byte) 22);
	}
	
	private static void throwLobbyError(byte errorCode) throws IOException, Exception {
		closeConnection();

		pendingException = new Exception();
		LobbyClient.errorCode = errorCode;
		// Cleared so a client-side error is distinguishable from a server error that carried data.
		errorData = null;

		StringBuffer buf = new StringBuffer();
		buf.append("LobbyExc-").append(errorCode).append(": ");
		buf.append(errorMessages[errorCode]);

		throw pendingException;
	}
	
	private static void writeUserInfo() throws IOException
	{
		// Each field is a one-byte length followed by that many bytes; zero length sends only the
		// length byte.
		outputStream.writeByte(gamerTagLength);
		if (gamerTagLength > 0)
		{
			outputStream.write(gamerTagBytes, 0, gamerTagLength);
		}
		
		outputStream.writeByte(passwordLength);
		if (passwordLength > 0)
		{
			outputStream.write(passwordBytes, 0, passwordLength);
		}
		
		outputStream.writeByte(cidLength);
		if (cidLength > 0)
		{
			outputStream.write(cidBytes, 0, cidLength);
		}
	}

	// Registers a new user; on success the server returns a new token and a list of alternative servers.
	// The token is stored as the last element of the returned array.
	public static byte[][] registerNewUser(byte[][] alternativeServers) throws IOException, Exception {
		
		System.out.println("registerNewUserRequest" + (alternativeServers == null ? "" : " from alternative")); 

		System.out.println(requestCount++);
		// Message 0; requestCount is advanced only here.
		openRequest((byte)0);
		writeUserInfo(); // gamertag + pwd + channelid
		
		// Always send the token if it exists, otherwise send zero
		if (alternativeServers == null || alternativeServers.length < 1)
		{
			// No token yet, so four zero bytes stand in its place.
			outputStream.writeInt(0);
		}
		else 
		{
			// The last element is the token from an earlier reply, sent whole.
			outputStream.write(alternativeServers[alternativeServers.length - 1]);
		}

		byte msgId = readResponse();		
		byte[][] newAlternativeServers = null;
		switch (msgId) {
			// Reply 1 carries no body, so the method returns null.
			case 1 :
				break;
			// Reply 10 is a 4-byte token, a count byte, then count length-prefixed server entries;
			// count 2 yields {server0, server1, token}.
			case 10 :
				byte[] newToken = new byte[4];
				inputStream.readFully(newToken);
				int altUrlCount = inputStream.readUnsignedByte();
				newAlternativeServers = new byte[altUrlCount + 1][];
				newAlternativeServers[altUrlCount] = newToken;
				for (int i = 0; i < altUrlCount; ++i) {
					newAlternativeServers[i] = new byte[inputStream.readUnsignedByte()];
					inputStream.readFully(newAlternativeServers[i]);
				}
				break;
			default :
				throwProtocolError();
		}
		// Only the success path reaches here; error paths have already closed the connection.
		closeConnection();
		return newAlternativeServers;
	}

	private static void writeSignature(int score) throws IOException{
	
		// Length byte 0 means no signature follows.
		if (null == signKey)
		{
			// Signer is switched OFF
			outputStream.writeByte(0);
		}
		else 
		{
			// Signed input is the gamer tag bytes then the big-endian score, e.g. tag "ab" and
			// score 1 give {'a','b',0,0,0,1}.
			byte[] gbScore = new byte[gamerTagLength + 4];
			System.arraycopy(gamerTagBytes, 0, gbScore, 0, gamerTagLength);
			gbScore[gamerTagLength] = (byte)(score >>> 24);
			gbScore[gamerTagLength + 1] = (byte)(score >>> 16);
			gbScore[gamerTagLength + 2] = (byte)(score >>> 8);
			gbScore[gamerTagLength + 3] = (byte)score;

			int hash1 = computeChecksum(gbScore, signKey);
			outputStream.writeByte(4);
			outputStream.writeInt(hash1);
		}		
	}

	/**
	 * Runs two passes over input from its last byte to its first. sig512 stays in 0..63; its high
	 * three bits pick idx1 and its low three bits idx2, so KEY needs at least 8 bytes. Pass 0
	 * starts at 1 and pass 1 at 32. Equal indices bump idx1 and skip one step, e.g. sig512 = 9
	 * gives idx1 = 2, idx2 = 1 and moves to 11, while sig512 = 1 gives idx1 = 0, idx2 = 1 and
	 * moves to 2.
	 */
	private static int computeChecksum(byte[] input, final byte[] KEY) {
		int sig512 = 1;
		int A = 5899;
		int B = 219353373;
		final int SRLEN = 64; 
		final int NROF_HASH = 2;
		int[] hash = new int[NROF_HASH];
		byte idx1;
		byte idx2;
		try {
			for (int round = 0; round < NROF_HASH; ++round) {
				hash[round] = 0;
				for (int i = input.length - 1; i >= 0; --i) {
					idx1 = (byte)(sig512 >> 3);
					idx2 = (byte)(sig512 & 0x07);

					// Prevent overlapping selection of index values
					if (idx1 == idx2) {
						idx1 = (byte)((idx1 + 1) & 0x07);
						sig512 += 2;
					} else {
						sig512 += 1;
					}
					sig512 &= (SRLEN - 1);	// Index field is SRLEN bytes long

					// KEY and input bytes are signed and the remainder takes the dividend's sign;
					// a zero KEY[idx2] throws ArithmeticException, which ends hashing with the
					// values reached so far. Int arithmetic wraps on overflow.
					hash[round] = A * hash[round] + B * (KEY[idx1] * input[i] % KEY[idx2]);
				}
				sig512 = SRLEN / 2;
			}
		} catch (ArithmeticException arithExc) {
			// keep the hashes computed so far
		}
		// The sum also wraps on overflow.
		return hash[0] + hash[1];
	}
	
	// An empty level is sent as a one-byte length value of zero.
	public static int reportScore(int score, byte[] level, int levelLen, byte[] scoreInfo, int scoreInfoLen, byte[] data, int datalen) throws IOException, Exception {

		System.out.println("reportScore, Score = " + score + ", Level(" + levelLen + ") = " + (null != level ? new String(level, 0, levelLen) : "") + 
						   ", ScoreInfo(" + scoreInfoLen + ") = " + (null != scoreInfo ? new String(scoreInfo, 0, scoreInfoLen) : "") + 
						   ", datalen = " + datalen);
		
		// Message 35. Body order: user info, 12-byte header, score, level and scoreInfo with
		// one-byte lengths, data with a 4-byte length, then the signature.
		openRequest((byte)35);
		writeUserInfo(); // gamertag + pwd + channelid
		
		outputStream.write(header); // proid + ifv + ocsg

		outputStream.writeInt(score); //write the score value
		outputStream.writeByte(levelLen);
		if (levelLen > 0)
		{
			outputStream.write(level, 0, levelLen);
		}
		outputStream.writeByte(scoreInfoLen); 
		if (scoreInfoLen > 0)
		{
			outputStream.write(scoreInfo, 0, scoreInfoLen); 
		}
		outputStream.writeInt(datalen);
		if (datalen > 0)
		{
			outputStream.write(data, 0, datalen); // score data
		}

		// Write signature representation
		writeSignature(score);

		byte msgId = readResponse();
		// Only reply 36 is accepted; its body is a 4-byte reference id.
		if (msgId != 36) {
			throwProtocolError(); // note that throwProtocolError() closes the connection
		}

		// Read the score reference id
		int refId = inputStream.readInt();

		// The session is over, so close the connection
		System.out.println("Score was given referenceId = " + refId); 
		closeConnection();

		return refId;
	}
	
	/**
	 * Replaces all five arrays, so earlier results are dropped; a count of 0 leaves them empty.
	 */
	private static void allocateScoreArrays(int count) {
		ranks = new long[count];
		levels = new byte[count][];
		scoreInfos = new byte[count][];
		gamerTags = new byte[count][];
		scores = new long[count];
	}
	
	// Requests a score list and stores the returned rows in the public score arrays.
	public static void getScores(byte[] idValue, int idLen, byte[] clsValue, int clsLen, byte idType, int ref, int maxCount, int token, int flags) throws IOException, Exception {

		System.out.println("getScoresRequest, GamerTag(" + idLen + ") = " + (null != idValue ? new String(idValue, 0, idLen) : "") + ", Level(" + clsLen + ") = " 
							+ (null != clsValue ? new String(clsValue, 0, clsLen) : "") + ", ScoreType = " + idType + ", " + flags + "@" + token);

		// Message 39 sends no user info. Lengths, token and flags go out as single bytes, keeping
		// only their low 8 bits.
		openRequest((byte)39);
		outputStream.writeByte(idLen);
		if (idLen > 0)
		{
			outputStream.write(idValue, 0, idLen);
		}
		outputStream.writeInt(ref);

		outputStream.write(header, 4, 4); // ifv
		outputStream.writeInt(maxCount);
		outputStream.writeByte(clsLen);
		if (clsLen > 0)
		{
			outputStream.write(clsValue, 0, clsLen);
		}
		outputStream.writeByte(idType);
		outputStream.writeByte(0); // always 0

		outputStream.writeByte(token);
		outputStream.writeByte(flags);

		byte msgId = readResponse();		
		// Only reply 40 is accepted.
		if (msgId != 40) {
			throwProtocolError(); // note that throwProtocolError() closes the connection
		}

		// Each row: gamer tag, score, rank, level, score info, then skipped fields
		int tableLen = inputStream.readUnsignedByte();
		// The row count is one unsigned byte, so at most 255 rows arrive.
		allocateScoreArrays(tableLen);
		for (int i = 0; i < tableLen; ++i) {
			gamerTags[i] = new byte[inputStream.readUnsignedByte()];
			inputStream.readFully(gamerTags[i]);
			// Scores and ranks arrive as signed 4-byte ints widened to long.
			scores[i] = inputStream.readInt();
			ranks[i] = inputStream.readInt();
			levels[i] = new byte[inputStream.readUnsignedByte()];
			inputStream.readFully(levels[i]);
			scoreInfos[i] = new byte[inputStream.readUnsignedByte()];
			inputStream.readFully(scoreInfos[i]);
			// Two 4-byte fields and a length-prefixed field end each row; they must be consumed to
			// reach the next row.
			inputStream.skipBytes(4);
			inputStream.skipBytes(4);
			inputStream.skipBytes(inputStream.readUnsignedByte());
		}

		// Closing is required here because the row data has been fully read.
		closeConnection();
	}
}
