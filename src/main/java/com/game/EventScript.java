/*
 * Loads a binary event script from the jar and decodes it one instruction at a time, handing each
 * instruction to the game engine. A two-byte jump table at the start of the buffer picks the entry
 * point. readOperands reads an opcode and its operands into cached fields, and execute then
 * dispatches on that cached opcode, so each instruction needs readOperands before execute. The
 * static flags ready and active are shared with other code: readOperands clears ready, and some
 * opcodes set it again. Operand fields keep their old values when an opcode does not read them.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EventScript
{
	private boolean	loaded;
	// 脚本数据缓冲区
	private byte[] script;

	// 缓存的指令操作数
	private int argX;
	/**
	 * argX and argY are filled by readInt as little-endian 32-bit values.
	 */
	private int argY;

	// 当前指令操作码
	private int opcode;

	// 缓存的字符串参数 A / B
	private String textA;
	private String textB;

	// 缓存的单字节参数 A / B / C
	private byte byteA;
	private byte byteB;
	private byte byteC;

	// true 表示当前指令已处理完毕，可以继续读取下一条
	public static boolean ready;

	// 脚本结束（操作码 1）时置为 false
	public static boolean active;

	// 游戏引擎引用（用于调用各类行为）
	private GameCanvas engine;

	// 脚本当前读取位置
	private int position;

	public EventScript(GameCanvas engine)
	{
		this.engine = engine;
		loaded = false;
	}

	// ===========================================
	// 加载事件脚本（ms编号.bin）
	// ===========================================
	public final void loadEvent(int id)
	{
		System.out.println("id:" + id);
		// The reads fill at most 64 KiB, so a script must fit in this buffer.
		byte[] buffer = new byte[65536];
		int readLen = 0;
		try
		{
			// 从 jar 内部读取事件文件
			InputStream inputStream = GameCanvas.getResourceStream(this.getClass(), "/event/ms" + id + ".bin");
			// Reading stops when read returns 0 or -1; once the buffer is full the requested
			// length is 0, so read returns 0 and the loop ends.
			for (int n; (n = inputStream.read(buffer, readLen, buffer.length - readLen)) > 0; )
				readLen += n;
			inputStream.close();
		}
		catch (IOException e)
		{
			// After an IOException the bytes read so far, possibly none, still become the script.
			e.printStackTrace();
		}
		// 精准复制真实长度数据
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Copying only readLen bytes makes script.length equal to the number of bytes read, not
		// 65536.
		bo.write(buffer, 0, readLen);
		script = bo.toByteArray();
		// 读取第一个跳转偏移（0号位置）
		readJump((byte) 0);
	}

	// ===========================================
	// 解析一条脚本指令
	// ===========================================
	public final void readOperands()
	{
		// Opcodes 0 and 1 set ready back here; for the others it stays false until execute or
		// other code sets it.
		ready = false;
		// 读取第一个字节作为 opcode
		opcode = readByte();

		// 根据 opcode 进一步读取参数
		switch (opcode)
		{
		// The opcode is a signed byte, so a value above 127 comes out negative, matches no case
		// and reads no operands.
		case 0:
			byteA = readByte();
			ready = true;
			return;

		case 1:
			textA = null;
			textB = null;
			System.gc();
			ready = true;
			EventScript.active = false;
			return;

		case 2:
			byteA = readByte();
			byteB = readByte();
			argX = readInt();
			argY = readInt();
			return;

		case 3:
			byteA = readByte();
			argX = readInt();
			byteB = readByte();
			byteC = readByte();
			textA = readString();
			textB = readString();
			return;

		case 4:
			byteA = readByte();
			return;

		case 5:
			textA = readString();
			return;

		case 6:
			argX = readInt();
			return;

		case 7:
			argX = readInt();
			argY = readInt();
			// fallthrough，继续读取 byteA
		case 8:
			byteA = readByte();
			return;

		case 9:
			byteA = readByte();
			byteB = readByte();
			argX = readInt();
			argY = readInt();
			byteC = readByte();
			return;

		case 10:
			byteA = readByte();
			argX = readInt();
			argY = readInt();
			byteB = readByte();
			return;

		case 11:
			textA = readString();
			return;

		// Opcodes 12 and 25 carry no operands and advance position only past the opcode.
		case 12:
			return;

		case 13:
			argX = readInt();
			argY = readInt();
			return;

		case 15:
			argX = readInt();
			// fallthrough

		case 26:
			// Opcode 15 arrives here by fallthrough, so its layout is an int followed by a byte.
			byteA = readByte();
			return;

		case 14:
			byteA = readByte();
			byteB = readByte();
			return;

		case 16:
			byteA = readByte();
			argX = readInt();
			argY = readInt();
			byteB = readByte();
			return;

		case 17:
			byteA = readByte();
			return;

		case 18:
			byteA = readByte();
			byteB = readByte();
			return;

		case 19:
			byteA = readByte();
			return;

		case 20:
			byteA = readByte();
			return;

		case 21:
			argX = readInt();
			argY = readInt();
			return;

		case 22:
			byteA = readByte();
			byteB = readByte();
			return;

		case 23:
			byteA = readByte();
			return;

		case 24:
			byteA = readByte();
			return;

		case 25:
			return;
		}
	}

	// ===========================================
	// 跳转到特定位置的脚本
	// jumpTableIndex: 跳转表中的条目序号（每条 2 字节）
	// ===========================================
	public final void readJump(byte jumpTableIndex)
	{
		// Jump table entries are found from the start of the script, and the target is added to
		// the position just after the entry. For example, index 1 with bytes 0x10 0x00 moves
		// position to 2, then 4, then 20.
		position = 0;
		skip(jumpTableIndex * 2); // 移动到对应的跳转表条目

		byte[] jumpAddr = new byte[2];
		for (int i = 0; i < 2; i++)
			jumpAddr[i] = script[position++];

		// 将 2 字节地址拼合成 int 地址
		int target = jumpAddr[0] & 255;
		// The loop body runs once, adding the second byte as the high byte of a little-endian
		// 16-bit value.
		for (int i = 1; i < 2; i++)
			target += (jumpAddr[1] & 255) << 8;

		skip(target);
	}

	// ===========================================
	// 执行当前操作码所对应的行为
	// ===========================================
	public final void execute()
	{
		// execute reads only the cached fields, so it repeats the last decoded instruction until
		// readOperands runs again.
		switch (opcode)
		{
		case 0:
		case 1:
		case 4:
		case 10:
		case 11:
			break;
		case 12:
			GameCanvas.flashScreen();
			break;
		case 2:
			engine.addUnit(byteA, byteB, argX, argY);
			break;

		case 3:
			engine.showDialog(byteA, byteB, textA, textB);
			break;

		case 5:
			engine.showMessage(textA);
			break;

		case 6:
			engine.startShake(argX);
			break;

		case 7:
			engine.followCamera(argX, argY, byteA);
			break;

		case 8:
			engine.resumeCamera(byteA);
			break;

		case 9:
			GameCanvas.applyUnitAction(byteA, byteB, argX, argY, byteC);
			break;

		case 13:
			GameCanvas.scrollMap(argX, argY);
			break;

		case 14:
			engine.removeUnit(byteA, byteB);
			break;

		case 15:
			GameCanvas.setTurn(argX, byteA);
			break;

		case 16:
			engine.setTileTrigger(byteA, argX, argY, byteB);
			break;

		case 17:
			engine.beginMove(byteA);
			break;

		case 18:
			GameCanvas.watchEnemy(byteA, byteB);
			break;

		case 19:
			engine.playStrategy(byteA);
			break;

		case 20:
			// findUnit is called twice with the same id to get the row and the column.
			GameCanvas.setCursor(GameCanvas.findUnit(byteA).tileRow, GameCanvas.findUnit(byteA).tileCol);
			ready = true;
			break;

		case 21:
			GameCanvas.setCursor((short) argX, (short) argY);
			ready = true;
			break;

		case 22:
			// byteB is the column, scaled by TILE_SIZE into x, and byteA is the row, scaled by
			// cellHeight into y.
			GameCanvas.scrollMap(byteB * GameAssets.TILE_SIZE, byteA * GameAssets.cellHeight);
			ready = true;
			break;

		case 23:
			// 置位 chapterAdvanced，加载关卡后保存
			GameCanvas.chapterAdvanced = true;
			engine.loadLevel(byteA);
			GameCanvas.saveGate();
			break;

		case 24:
			GameCanvas.setVictoryJump(byteA);
			break;

		case 25:
			engine.resetState();
			break;

		case 26:
			GameCanvas.applyMode(byteA);
			ready = true;
			break;
		}
	}

	// ===========================================
	// 以下为脚本读取工具函数
	// ===========================================

	private byte readByte()
	{
		// The byte comes back signed, and callers mask it with 255 where they need 0 to 255.
		return script[position++];
	}

	private int readInt()
	{
		byte[] raw = new byte[4];
		for (int i = 0; i < 4; i++)
			raw[i] = script[position++];

		// Bytes 0x01 0x02 0x00 0x00 give 1 + (2 << 8) = 513.
		int num = raw[0] & 255;
		for (int i = 1; i < 4; i++)
			num += (raw[i] & 255) << (i << 3);
		return num;
	}

	private String readString()
	{
		// 前两个字节为字符串长度（大端格式）
		final int len = ((script[position++] << 8) | (script[position++] & 0xFF));
		// len counts encoded bytes, not characters, so chars sized to len always has room for
		// counter.
		int bytesRead = 0;

		char[] chars = new char[len];
		int counter = 0;
		// 按 UTF-8 方式解码
		while (bytesRead < len)
		{
			byte b0 = script[position];
			if ((b0 >>> 7) == 0){
				//0x00~0x7F
				// 单字节ASCII字符
				chars[counter++] = (char)(script[position]);
				position+=1;
				bytesRead += 1;}
			else if (b0 <= (byte)0xE0 && b0>(byte)0xC0){
				// 首字节 0xC1~0xE0：按双字节处理
				chars[counter++] = (char)(((script[position]& 0x1F) <<6) | (script[position+1]&0x3F));
				position+=2;
				// A two-byte character adds 2 to bytesRead but only 1 to counter; the string is cut
				// to counter.
				bytesRead += 2;
				}
			else if (b0 <= (byte)0xF0 && b0>(byte)0xE0 ){
				// 首字节 0xE1~0xF0：按三字节处理
				chars[counter++] = (char)(((script[position]&0xf)<<12)|((script[position+1]&0x3f)<<6)|(script[position+2]&0x3f));
				position+=3;
				bytesRead+=3;
				}
			else//不予考虑更多
			{
				continue;
			}
		}
		String s = new String(chars, 0, counter);
		return s;
	}

	private void skip(int offset)
	{
		// The offset is relative to the current position, so a negative value moves backwards.
		position += offset;
	}
}
