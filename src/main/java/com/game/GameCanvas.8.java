package com.game;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// 游戏画布
public final class GameCanvas extends Canvas implements Runnable {

    // 背景音乐（音频播放）
    public static MusicPlayer menu;
    public static byte chapter;
    // 当前游戏状态
    private static int state;
    // 当前所在阶段
    public static byte phase;
    private short cursorY;

    private static int licenseLevel;
    private static int tableKey6 = 425115119;
    private static long tableKey7 = 299178279;
    private static long tableKey15 = -1597112596;

    private int menuIndex;

    private Image[] menuIcons;
    private Image[] panelImages;

    private Image[] addImages;

    private Image[] menuImages2;
    private String[] mainMenuItems;
    private String[] helpTexts;

    private String[] chapterNames;
    private String[] battleNames;

    public Vector activeEffects;

    public static Vector attackRange;

    private Image digitsB;
    private Image barImage;

    private int frameCounter;

    // 四角装饰图
    private Image cornerImage;
    private Image[] overlayImages;

    private Image bannerImage2;

    private Image[] backImages;

    private int frameCap;
    private long endTime;
    private static long elapsed;
    private Image coverImage;
    private Image hudImages[];
    private Image cursorImage2;

    private String modeName;
    private boolean exiting;
    private byte exitKind;
    private byte exitChoice;
    private Image[] exitImages;

    private byte resetStep;

    private GameMIDlet midlet;
    private static MIDlet launcher;
    static boolean confirmDialog;
    private Image loadingImage;
    private static String[] stringTable;
    private static byte[] data;

    private byte loadingKind = 2;
    private final byte[] rc4State = new byte[256];
    private int cipherI;
    private int cipherJ;

    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    private long byteCount;
    private int bufferLength;
    private byte[] digestBuffer;
    private int[] digestSchedule;

    // 重置游戏状态
    public final void resetState() {
        phase = 0;
        enterStartPhase();
        EventScript.ready = true;
        resetStep = 0;
    }

    // 根据模式设置 GameAssets 的标志
    public static void applyMode(byte difficulty) {
        // Values other than 0 and 1 leave both flags unchanged.
        switch(difficulty) {
            case 0:
                GameAssets.soundMuted = true;
                GameAssets.currentSide = 0;
                break;
            case 1:
                GameAssets.soundMuted = false;
                GameAssets.currentSide = 1;
                break;
        }
    }

    // 判断单位与任一英雄在两个方向上的距离是否都小于 i
    public static boolean isNearPoint(Unit v, int i) {
        for (int i3 = 0; i3 < GameAssets.heroes.length; i3++) {
            if (Math.abs(v.tileRow - GameAssets.heroes[i3].tileRow) < i
                    && Math.abs(v.tileCol - GameAssets.heroes[i3].tileCol) < i) {
                return true;
            }
        }
        return false;
    }

    // 绘制两项菜单
    private void drawMenu2(Graphics graphics) {
        graphics.setColor(5847464);
        graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 0, 0, 0, 0);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 2, GameAssets.screenWidth, 0, 24);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 1, 0, GameAssets.screenHeight, 36);
        AnimSprite.drawImageRegion(graphics, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 3, GameAssets.screenWidth, GameAssets.screenHeight, 40);
        // The items are 60 px apart from y=90. addImages needs 4 entries: 0-1 normal and 2-3 for
        // the selected item.
        for (int i2 = 0; i2 < 2; i2++) {
            if (this.menuIndex == i2) {
                graphics.drawImage(this.menuIcons[1], GameAssets.screenWidth >> 1, (i2 * 60) + 90, 17);
            } else {
                graphics.drawImage(this.menuIcons[0], GameAssets.screenWidth >> 1, (i2 * 60) + 90, 17);
            }
            if (this.menuIndex == i2) {
                graphics.drawImage(this.addImages[i2 + 2], GameAssets.screenWidth >> 1, (i2 * 60) + 98, 17);
            } else {
                graphics.drawImage(this.addImages[i2], GameAssets.screenWidth >> 1, (i2 * 60) + 98, 17);
            }
        }
    }

    // 绘制血条和蓝条
    private void drawHud(Graphics graphics, Unit v) {
        // The clip is reset to a fixed 240x320 before drawing.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.hudImages[0], 0, 0, 0);
        // Bars scale to the image width: width 100, hp 30 and maxHp 120 give 25 px. A zero max
        // skips the bar so nothing divides by zero.
        if (v.maxHp != 0) {
            graphics.drawRegion(this.hudImages[2], 0, 0, (this.hudImages[2].getWidth() * v.hp) / v.maxHp, this.hudImages[2].getHeight(), 0, 8, 1, 0);
        }
        if (v.maxMp != 0) {
            graphics.drawRegion(this.hudImages[3], 0, 0, (this.hudImages[3].getWidth() * v.mp) / v.maxMp, this.hudImages[3].getHeight(), 0, 6, 20, 0);
        }
        GraphicsUtil.drawText(graphics, v.label, 42, 37, 17);
        GraphicsUtil.drawNumber(graphics, v.hp, 36, 4, this.digitsB, 6, 7, 36);
        GraphicsUtil.drawNumber(graphics, v.mp, 35, 23, this.barImage, 6, 7, 36);
    }

    // 释放图片和文本资源
    private void releaseImages() {
        this.coverImage = null;
        this.cursorImage2 = null;
        this.bannerImage2 = null;
        this.cornerImage = null;
        // Entries 0 and 1 and the array itself are kept. The other arrays are cleared and dropped.
        if (this.backImages != null) {
            for (int length = 2; length < this.backImages.length; length++) {
                this.backImages[length] = null;
            }
        }
        if (this.menuImages2 != null) {
            for (int i2 = 0; i2 < this.menuImages2.length; i2++) {
                this.menuImages2[i2] = null;
            }
        }
        this.menuImages2 = null;
        if (this.addImages != null) {
            for (int i3 = 0; i3 < this.addImages.length; i3++) {
                this.addImages[i3] = null;
            }
        }
        this.addImages = null;
        if (this.overlayImages != null) {
            for (int i4 = 0; i4 < this.overlayImages.length; i4++) {
                this.overlayImages[i4] = null;
            }
        }
        this.overlayImages = null;
        if (this.menuIcons != null) {
            for (int i5 = 0; i5 < this.menuIcons.length; i5++) {
                this.menuIcons[i5] = null;
            }
        }
        this.menuIcons = null;
        if (this.panelImages != null) {
            for (int i6 = 0; i6 < this.panelImages.length; i6++) {
                this.panelImages[i6] = null;
            }
        }
        this.panelImages = null;
        if (this.mainMenuItems != null) {
            for (int i7 = 0; i7 < this.mainMenuItems.length; i7++) {
                this.mainMenuItems[i7] = null;
            }
        }
        this.mainMenuItems = null;
        if (this.helpTexts != null) {
            for (int i8 = 0; i8 < this.helpTexts.length; i8++) {
                this.helpTexts[i8] = null;
            }
        }
        this.helpTexts = null;
        if (this.chapterNames != null) {
            for (int i9 = 0; i9 < this.chapterNames.length; i9++) {
                this.chapterNames[i9] = null;
            }
        }
        this.chapterNames = null;
        if (this.battleNames != null) {
            for (int i10 = 0; i10 < this.battleNames.length; i10++) {
                this.battleNames[i10] = null;
            }
        }
        this.battleNames = null;
    }

    // 暂停游戏
    public final void pause() {
        // Setting exiting makes resume skip playback. The track is read after release.
        this.exiting = true;
        menu.release();
        this.exitKind = (byte) menu.track;
    }

    // 恢复游戏
    public final void resume() {
        if (!exiting && menu != null) {
            menu.play(this.exitKind);
        }
    }

    // 处理退出界面的按键
    private void handleCommand(int command) {
        // -5 and -6 share one branch. At choice 0, -7 moves to choice 1 and the other keys return
        // to state 2. At choice 1, both paths exit.
        switch (command) {
            case -7:
                switch (this.exitChoice) {
                    case 0:
                        this.exitChoice = (byte) (this.exitChoice + 1);
                        return;
                    case 1:
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e) {
                            e.printStackTrace();
                        }
                        ((MIDlet) midlet).notifyDestroyed();
                        return;
                    default:
                        return;
                }
            case -6:
            case -5:
                switch (this.exitChoice) {
                    case 0:
                        state = 2;
                        for (int i2 = 0; i2 < this.exitImages.length; i2++) {
                            this.exitImages[i2] = null;
                        }
                        this.exitImages = null;
                        return;
                    case 1:
                        // The platform request is issued before destroying, and a
                        // ConnectionNotFoundException still exits.
                        try {
                            ((MIDlet) midlet).platformRequest(GameAssets.serverUrl);
                        } catch (ConnectionNotFoundException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException e3) {
                            e3.printStackTrace();
                        }
                        ((MIDlet) midlet).notifyDestroyed();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // 初始化密码表
    private void initCipher(byte[] keyBytes) {
        for (int idx = 0; idx < 256; idx++) {
            this.rc4State[idx] = (byte) idx;
        }
        int accum = 0;
        for (int idx = 0; idx < 256; idx++) {
            accum = (accum + this.rc4State[idx] + keyBytes[idx % keyBytes.length]) & 255;
            byte temp = this.rc4State[idx];
            this.rc4State[idx] = this.rc4State[accum];
            this.rc4State[accum] = temp;
        }
        this.cipherI = 0;
        this.cipherJ = 0;
    }

    // 计算字符串的校验值
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    // 校验通过后才返回当前时间
    public static long getTime() {
        if (licenseLevel >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    // 校验通过后才打开资源流
    public static InputStream getResourceStream(Class type, String path) {
        if (licenseLevel >= 1) {
            if (type != null) {
                return type.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    // 每个字符减一后与递增的序号异或
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int mask = 0;
        for (int idx = 0; idx < chars.length; idx++) {
            chars[idx] = (char) ((chars[idx] - 1) ^ mask++);
        }
        return new String(chars);
    }

    // 用密码表生成的密钥流异或数据
    private void transformBytes(byte[] input, int inOffset, byte[] output, int outOffset, int len) {
        int x = this.cipherI;
        int y = this.cipherJ;
        for (int idx = 0; idx < len; idx++) {
            x = (x + 1) & 255;
            y = (y + this.rc4State[x]) & 255;
            byte temp = this.rc4State[x];
            this.rc4State[x] = this.rc4State[y];
            this.rc4State[y] = temp;
            output[outOffset + idx] = (byte) (input[inOffset + idx] ^ this.rc4State[(this.rc4State[x] + this.rc4State[y]) & 255]);
        }
        this.cipherI = x;
        this.cipherJ = y;
    }

    // 重置摘要状态
    private final void resetDigest() {
        this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.digestE = 0;
        this.byteCount = 0;
        this.bufferLength = 0;
        this.digestE = -1009589776;
        this.digestBuffer = new byte[64];
        this.digestSchedule = new int[80];
    }

    // 按大端顺序写入 int
    private static void writeInt(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value >>> 24);
        dest[offset + 1] = (byte) (value >>> 16);
        dest[offset + 2] = (byte) (value >>> 8);
        dest[offset + 3] = (byte) value;
    }

    // 处理一个 64 字节的数据块
    private void processBlock(byte[] block, int i) {
        int[] w = this.digestSchedule;
        int t = 0;
        while (t < 16) {
            w[t] = (block[i] << 24) | ((block[i + 1] & 255) << 16) | ((block[i + 2] & 255) << 8) | (block[i + 3] & 255);
            t++;
            i += 4;
        }
        for (int t2 = 16; t2 < 80; t2++) {
            int temp = w[t2 - 3] ^ w[t2 - 8] ^ w[t2 - 14] ^ w[t2 - 16];
            w[t2] = (temp << 1) | (temp >>> 31);
        }
        int a = this.digestA;
        int b = this.digestB;
        int c = this.digestC;
        int d = this.digestD;
        int e = this.digestE;
        int j = 0;
        while (j < 20) {
            int temp2 = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[j] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp2;
            j++;
        }
        while (j < 40) {
            int temp3 = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp3;
            j++;
        }
        while (j < 60) {
            int temp4 = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[j] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp4;
            j++;
        }
        while (j < 80) {
            int temp5 = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[j] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp5;
            j++;
        }
        this.digestA += a;
        this.digestB += b;
        this.digestC += c;
        this.digestD += d;
        this.digestE += e;
        this.byteCount += 512;
    }

    // 填充并输出摘要结果
    private final void finishDigest(byte[] block, int offset) {
        byte[] buffer = this.digestBuffer;
        if (buffer != null) {
            int n = this.bufferLength;
            long totalBits = (((long) this.bufferLength) << 3) + this.byteCount;
            int idx = n + 1;
            buffer[n] = Byte.MIN_VALUE;
            if (idx > 56) {
                while (idx < 64) {
                    buffer[idx] = 0;
                    idx++;
                }
                processBlock(buffer, 0);
                idx = 0;
            }
            while (idx < 56) {
                buffer[idx] = 0;
                idx++;
            }
            writeInt(buffer, 56, (int) (totalBits >> 32));
            writeInt(buffer, 60, (int) totalBits);
            processBlock(buffer, 0);
            this.digestBuffer = null;
            this.digestSchedule = null;
        }
        writeInt(block, offset, this.digestA);
        writeInt(block, offset + 4, this.digestB);
        writeInt(block, offset + 8, this.digestC);
        writeInt(block, offset + 12, this.digestD);
        writeInt(block, offset + 16, this.digestE);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    /**
     * Leftover bytes are buffered until 64 accumulate. Whole blocks are hashed straight from the
     * source.
     */
    private final void updateDigest(byte[] data, int offset, int len) {
        int offset2 = offset;
        int len2 = len;
        if (this.bufferLength > 0) {
            int threshold = 64 - this.bufferLength;
            if (len2 >= threshold) {
                System.arraycopy(data, offset2, this.digestBuffer, this.bufferLength, threshold);
                processBlock(this.digestBuffer, 0);
                this.bufferLength = 0;
                offset2 += threshold;
                len2 -= threshold;
            }
        }
        while (len2 >= 64) {
            processBlock(data, offset2);
            offset2 += 64;
            len2 -= 64;
        }
        System.arraycopy(data, offset2, this.digestBuffer, this.bufferLength, len2);
        this.bufferLength += len2;
    }

    // 获取当前显示的 Displayable
    public static Displayable getCurrentDisplayable() {
        // This returns null when nothing is current or the level is below 1.
        return (Display.getDisplay(launcher).getCurrent() == null ? null : licenseLevel < 1 ? null : Display.getDisplay(launcher).getCurrent());
    }

    // 按大端顺序读取 int
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    /**
     * Blob layout: byte 0 must equal loadingKind, bytes 1-7 salt the key, and the rest is RC4
     * ciphertext. The plaintext is a 4-byte length, a 4-byte -1 marker, the payload, and a 20-byte
     * SHA-1. For example, a 100-byte blob gives 92 plaintext bytes: a hash at 72..92 and a 64-byte
     * payload. The 36-byte minimum is an empty payload.
     */
    private byte[] decryptPayload(byte[] key, byte[] blob) {
        int totalLen = blob.length;
        if (totalLen < 36 || blob[0] != this.loadingKind) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is SHA-1(blob[1..8) + key), so the same key gives a different keystream for
        // each salt.
        resetDigest();
        updateDigest(blob, 1, 7);
        updateDigest(key, 0, key.length);
        initCipher(digest());
        byte[] data = new byte[totalLen - 8];
        transformBytes(blob, 8, data, 0, totalLen - 8);
        // The check hash covers the 8 clear header bytes plus the plaintext up to the stored hash.
        // A wrong key or corrupted byte fails here.
        resetDigest();
        updateDigest(blob, 0, 8);
        updateDigest(data, 0, totalLen - 28);
        byte[] hash = digest();
        for (int i = 0; i < 20; i++) {
            if (hash[i] != data[(totalLen - 28) + i]) {
                throw new IllegalArgumentException();
            }
        }
        int dataLen = readInt(data, 0);
        int marker = readInt(data, 4);
        byte[] result = new byte[dataLen];
        if (marker != -1) {
            throw new IllegalArgumentException();
        }
        // totalLen-36 bytes are copied into a dataLen-sized array. A smaller dataLen throws, and a
        // larger one leaves zeros at the end.
        System.arraycopy(data, 8, result, 0, totalLen - 36);
        return result;
    }

    // 提升校验级别
    private void markStarted() {
        licenseLevel++;
    }

    /**
     * The key is two decoded 8-char strings, 16 bytes in all. Any exception, including a short
     * decode or a failed decrypt, yields null.
     */
    private byte[] loadKey() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("63<b4g6g").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("2habg78e").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    // 解密数据，读取字符串表和载入图片
    private void loadPayload() {
        try {
            data = loadKey();
            // A null or short payload throws here. The catch turns that into notifyDestroyed.
            int i = 0;
            // Each entry is the decimal text of a big-endian int taken from the next 4 bytes. More
            // than 20 entries would read into the image bytes at 80.
            for (int idx = 0; idx < stringTable.length; idx++) {
                stringTable[idx] = new StringBuffer().append("")
                        .append(((data[i] & 255) << 24) | ((data[i + 1] & 255) << 16) | ((data[i + 2] & 255) << 8) | (data[i + 3] & 255))
                        .toString();
                i += 4;
            }
            // Image bytes start at offset 80 and run to the end of the payload.
            loadingImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (loadingImage == null) {
                launcher.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            launcher.notifyDestroyed();
        }
    }

    // 绘制黑色描边的白色文字
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        // The four black copies offset by 1 px form the outline, and the white copy must be drawn
        // last to sit on top.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startGame() throws Exception {
        ((GameMIDlet) launcher).resetDisplay();
        ((GameMIDlet) launcher).resumeGame();
    }

    // 字符串表中的值与预期不符时返回 true
    public static boolean verifyTokenSix() {
        return tableKey6 != (hashString(stringTable[6]) - elapsed);
    }

    public static boolean verifyTokenFifteen() {
        return tableKey15 != (hashString(stringTable[15]) - elapsed);
    }

    public static boolean verifyTokenSeven() {
        return tableKey7 != (hashString(stringTable[7]) - elapsed);
    }

    private void init() {
    }

    /**
     * loadPayload runs before the canvas is shown. A failure calls notifyDestroyed, yet the
     * constructor still continues.
     */
    public GameCanvas(MIDlet midlet, int soundLevel) {
        this.frameCap = 64;
        this.endTime = 2048;
        elapsed = 0;
        launcher = midlet;
        loadPayload();
        setFullScreenMode(true);
        Display.getDisplay(launcher).setCurrent(this);
    }

    public void start2() {
        new Thread(this).start();
    }

}
