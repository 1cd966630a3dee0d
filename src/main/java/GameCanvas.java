import com.gcjsp.v10.graphics.sprite.SpriteCanvas;
import com.gcjsp.v10.sound.Sound;
import com.gcjsp.v10.sound.SoundPlayer;
import com.gcjsp.v10.sound.SoundTrack;
import com.gcjsp.v10.sound.SoundTrackListener;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// SpriteCanvas를 상속받아 게임 화면 그리기 및 루프 처리
public class GameCanvas
    extends SpriteCanvas
    implements Runnable, CommandListener, SoundTrackListener
{
    // 프레임 버퍼 크기
    private int frameHeight;
    private int frameWidth;
    // 스프라이트 기준 좌표 (게임 영역 오프셋)
    private static int baseX;
    private static int baseY;
    // 배경 그려짐 여부
    private int backgroundDrawn;
    // 게임 진행 상태 (0:준비, 1:조준, 2:발사, 3:연결 제거, 4:낙하 보너스, 5:보드 하강/레벨, 6:다음 블록, -1:게임 오버, -2:결과)
    private int state;
    private int patternIndex;
    // 발사 횟수 및 레벨 정보
    private int shotCount;         // 보드가 내려올 때까지 센 발사 횟수
    private int speedBits;
    private int level;
    private int levelIndex;
    private int tilesCleared;
    private int blinkCounter;
    private int lastKey;
    // 애니메이션 상태 관련
    private int animState;
    private int animTimer;
    private int highScore;
    private int score;
    private int clearedTotal;
    private int droppedTotal;
    private boolean musicMuted;
    private boolean effectsMuted;
    private boolean keyHeld;
    private boolean running;
    private boolean exitRequested;
    private boolean resetPattern;
    private boolean dangerZone;
    private JewelBoard gameState;
    // 재시도 / 메인 커맨드
    private Command retryCommand;
    private Command mainCommand;
    private Image backgroundImage;
    private static short popSprite;
    private static short[] blockSprites;
    private static short[] digitSprites;
    private static short[] labelSprites;
    private static short[] poseSpritesA;
    private static short[] poseSpritesB;
    private static short[] poseSpritesC;
    private static short[] poseSpritesD;
    private static short[] poseSpritesE;
    private static short emptySprite;
    private static short[][] cellSprites;
    // 사운드 재생기 / 사운드 목록 / 음악 트랙 등
    private SoundPlayer soundPlayer;
    private Sound[] sounds;
    private SoundTrack musicTrack;
    private SoundTrack[] effectTracks;
    // 메인 MIDlet 및 메뉴 화면 참조
    private MIDlet midlet;
    private MenuCanvas menuCanvas;
    private int screenWidth;
    private int screenHeight;
    // 화면 중심 오프셋
    private int offsetX;
    private int offsetY;

    // 발사대 방향별 타일 배치 (0은 빈 칸)
    public static final int[][] patterns = {
        {   0,    0,    0,    1,    2,    3,    4,    5,    6,    0,    0,    0 },  // 0
        {   0,    0,    0,    1,    2,    3,    4,    5,    6,    0,    0,    0 },  // 1
        {   0,    0,    0,    1,    2,    3,    4,    5,    6,    0,    0,    0 },  // 2
        {   0,    0,    0,    1,    2,    3,    0,    4,    5,    0,    0,    0 },  // 3
        {   0,    0,    0,    1,    2,    3,    0,    4,    5,    0,    0,    0 },  // 4
        {   0,    0,    0,    1,    2,    3,    0,    4,    5,    0,    0,    0 },  // 5
        {   0,    0,    0,    1,    2,    3,    0,    4,    5,    0,    0,    0 },  // 6
        {   0,    0,    0,    1,    2,    3,    0,    4,    5,    0,    0,    0 },  // 7
        {   1,    2,    0,    3,    4,    5,    0,    6,    7,    0,    0,    0 }, // 8
        {   1,    2,    0,    3,    4,    5,    0,    6,    7,    0,    0,    0 }, // 9
        {   1,    2,    0,    3,    4,    5,    0,    6,    7,    0,    0,    0 }, // 10
        {   1,    2,    0,    3,    4,    5,    0,    6,    7,    0,    0,    0 }, // 11
        {   1,    2,    0,    3,    4,    5,    0,    6,    7,    0,    0,    0 }, // 12
        {   0,    1,    0,    0,    2,    3,    0,    4,    5,    0,    0,    0 },  // 13
        {   0,    1,    0,    0,    2,    3,    0,    4,    5,    0,    0,    0 },  // 14
        {   0,    1,    0,    0,    2,    3,    0,    4,    5,    0,    0,    0 },  // 15
        {   0,    1,    0,    0,    2,    3,    0,    4,    5,    0,    0,    0 },  // 16
        {   0,    1,    0,    0,    2,    3,    0,    4,    5,    0,    0,    0 },  // 17
        {   0,    1,    2,    0,    3,    4,    0,    5,    6,    0,    0,    0 },  // 18
        {   0,    1,    2,    0,    3,    4,    0,    5,    6,    0,    0,    0 },  // 19
        {   0,    1,    2,    0,    3,    4,    0,    5,    6,    0,    0,    0 },  // 20
        {   0,    1,    2,    0,    3,    4,    0,    5,    6,    0,    7,    8    }, // 21
        {   2,    1,    0,    4,    3,    0,    6,    5,    0,    0,    0,    0 }, // 22
        {   2,    1,    0,    4,    3,    0,    6,    5,    0,    0,    0,    0 }, // 23
        {   2,    1,    0,    4,    3,    0,    6,    5,    0,    0,    0,    0 }, // 24
        {   0,    1,    0,    3,    2,    0,    5,    4,    0,    0,    0,    0 },  // 25
        {   0,    1,    0,    3,    2,    0,    5,    4,    0,    0,    0,    0 },  // 26
        {   0,    1,    0,    3,    2,    0,    5,    4,    0,    0,    0,    0 },  // 27
        {   0,    1,    0,    3,    2,    0,    5,    4,    0,    0,    0,    0 },  // 28
        {   0,    1,    0,    3,    2,    0,    5,    4,    0,    0,    0,    0 },  // 29
        {   0,    2,    1,    5,    4,    3,    7,    6,    0,    0,    0,    0 }, // 30
        {   0,    2,    1,    5,    4,    3,    7,    6,    0,    0,    0,    0 }, // 31
        {   0,    2,    1,    5,    4,    3,    7,    6,    0,    0,    0,    0 }, // 32
        {   0,    2,    1,    5,    4,    3,    7,    6,    0,    0,    0,    0 }, // 33
        {   0,    2,    1,    5,    4,    3,    7,    6,    0,    0,    0,    0 }, // 34
        {   0,    0,    0,    3,    2,    1,    5,    4,    0,    0,    0,    0 }, // 35
        {   0,    0,    0,    3,    2,    1,    5,    4,    0,    0,    0,    0 }, // 36
        {   0,    0,    0,    3,    2,    1,    5,    4,    0,    0,    0,    0 }, // 37
        {   0,    0,    0,    3,    2,    1,    5,    4,    0,    0,    0,    0 }, // 38
        {   0,    0,    0,    3,    2,    1,    5,    4,    0,    0,    0,    0 }, // 39
        {   0,    0,    0,    3,    2,    1,    6,    5,    4,    0,    0,    0 }, // 40
        {   0,    0,    0,    3,    2,    1,    6,    5,    4,    0,    0,    0 }, // 41
        {   0,    0,    0,    3,    2,    1,    6,    5,    4,    0,    0,    0 }  // 42
    };

    // 생성자 - 각 오브젝트를 초기화
    public GameCanvas(int width, int height, int screenW, int screenH, MIDlet midlet, MenuCanvas menuCanvas) {
        super(width, height);
        this.soundPlayer = null;
        this.sounds = null;
        this.musicTrack = null;
        this.effectTracks = null;
        this.backgroundDrawn = 0;
        this.frameWidth = screenW;
        this.frameHeight = screenH;
        this.midlet = midlet;
        this.menuCanvas = menuCanvas;
        this.retryCommand = new Command("Retry", Command.OK, 1);
        this.mainCommand = new Command("Main", Command.BACK, 1);
        this.setCommandListener(this);
    }

    // 게임을 초기화하고 상태 초기화 및 JewelBoard 준비
    public void initGame(int highScore, boolean muteMusic, boolean muteEffects) {
        try {
            this.createFrameBuffer(this.frameWidth, this.frameHeight);
        }
        catch (Exception ignored) {
            System.out.println("ignore exception");
        }
        this.state = 0;
        this.level = 0;
        this.levelIndex = 0;
        this.tilesCleared = 0;
        this.shotCount = 0;
        this.blinkCounter = 0;
        // speedBits packs one 2-bit field per levelIndex 0..9. drawBoard and run() read each field
        // as (speedBits >> levelIndex * 2) & 3.
        this.speedBits = 768865;
        // Direction 21 is the middle of 0..42 and the only one without a mirrored copy.
        this.patternIndex = 21;
        this.keyHeld = false;
        this.exitRequested = false;
        this.score = 0;
        this.clearedTotal = 0;
        this.droppedTotal = 0;
        this.animState = 0;
        this.animTimer = 0;
        this.resetPattern = false;
        this.dangerZone = false;
        this.highScore = highScore;
        this.musicMuted = muteMusic;
        this.effectsMuted = muteEffects;
        if (this.backgroundImage == null) {
            try {
                this.backgroundImage = Image.createImage("/bgStar.png");
            }
            catch (Exception e) {}
        }
        // Sounds and tracks are created only on the first call or after Main has released them.
        // Otherwise only the mute flags are applied again.
        if (this.soundPlayer == null) {
            this.soundPlayer = SoundPlayer.getPlayer();
            this.sounds = new Sound[7];
            this.sounds[0] = this.loadSound("bgm.mmf");
            this.sounds[1] = this.loadSound("gov.mmf");
            this.sounds[2] = this.loadSound("bub.mmf");
            this.sounds[3] = this.loadSound("mov.mmf");
            this.sounds[4] = this.loadSound("sht.mmf");
            this.sounds[5] = this.loadSound("frm.mmf");
            this.sounds[6] = this.loadSound("erb.mmf");
            this.musicTrack = this.soundPlayer.getTrack();
            this.effectTracks = new SoundTrack[3];
            this.effectTracks[0] = this.soundPlayer.getTrack();
            this.effectTracks[1] = this.soundPlayer.getTrack();
            this.effectTracks[2] = this.soundPlayer.getTrack();
            // The music track starts on sounds[2], and eventOccurred later moves it on to
            // sounds[0].
            this.musicTrack.setSound(this.sounds[2]);
            this.musicTrack.setVolume(64);
            this.musicTrack.mute(this.musicMuted);
            this.musicTrack.setEventListener(this);
            this.effectTracks[0].setSound(this.sounds[3]);
            this.effectTracks[0].setVolume(127);
            this.effectTracks[0].mute(this.effectsMuted);
            this.effectTracks[1].setSound(this.sounds[5]);
            this.effectTracks[1].setVolume(127);
            this.effectTracks[1].mute(this.effectsMuted);
            this.effectTracks[2].setSound(this.sounds[6]);
            this.effectTracks[2].setVolume(100);
            this.effectTracks[2].mute(this.effectsMuted);
        } else {
            this.musicTrack.mute(this.musicMuted);
            this.effectTracks[0].mute(this.effectsMuted);
            this.effectTracks[1].mute(this.effectsMuted);
            this.effectTracks[2].mute(this.effectsMuted);
        }
        if (this.gameState == null) {
            this.gameState = new JewelBoard();
        }
        this.gameState.resetBoard();
        this.gameState.spawnPiece(this.score);
    }

    // 스레드를 시작하고 플레이 상태로 전환
    public void startGame() {
        // State 1 is set before the thread starts, so its first tick already accepts aiming.
        this.state = 1;
        this.addCommand(this.mainCommand);
        this.running = true;
        new Thread(this).start();
    }

    // 스프라이트, 이미지 및 사운드 자원 로딩, 오프셋 계산
    public void loadResources() {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // This centers a 120 px wide, 130 px high area, e.g. an offset of 6 on a 132 px wide
        // screen.
        this.offsetX = (this.getWidth() - 120) / 2;
        GameCanvas.baseX += this.offsetX;
        this.offsetY = (this.getHeight() - 130) / 2;
        GameCanvas.baseY += this.offsetY;
        GameCanvas.blockSprites = new short[8];
        GameCanvas.digitSprites = new short[10];
        GameCanvas.labelSprites = new short[7];
        GameCanvas.poseSpritesA = new short[4];
        GameCanvas.poseSpritesB = new short[4];
        GameCanvas.poseSpritesC = new short[4];
        GameCanvas.poseSpritesD = new short[4];
        GameCanvas.poseSpritesE = new short[4];
        // cellSprites has one row per direction 0..42, with at most 8 tiles per direction.
        GameCanvas.cellSprites = new short[43][8];
        try {
            // patternNo carries across all three files, so the file order and the count read from
            // each fix the pattern numbers the character commands below depend on. Each file has
            // its own try, so a failure in one still lets the next be read.
            int patternNo = 0;
            byte[] bytes = new byte[64];
            try {
                final DataInputStream sprite1Stream = new DataInputStream(PzBb.class.getResourceAsStream("/pbSprite1.bin"));
                sprite1Stream.readFully(bytes, 0, 64);
                this.setPattern(patternNo, bytes);
                ++patternNo;
                int count = 0;
                while (count < 8) {
                    sprite1Stream.readFully(bytes, 0, 64);
                    this.setPattern(patternNo, bytes);
                    ++count;
                    ++patternNo;
                }
                count = 0;
                while (count < 10) {
                    sprite1Stream.readFully(bytes, 0, 64);
                    this.setPattern(patternNo, bytes);
                    ++count;
                    ++patternNo;
                }
                count = 0;
                while (count < 7) {
                    sprite1Stream.readFully(bytes, 0, 64);
                    this.setPattern(patternNo, bytes);
                    ++count;
                    ++patternNo;
                }
                sprite1Stream.close();
            }
            catch (Exception e) {}
            try {
                final DataInputStream sprite0Stream = new DataInputStream(PzBb.class.getResourceAsStream("/pbSprite0.bin"));
                int count = 0;
                while (count < 4) {
                    sprite0Stream.readFully(bytes, 0, 64);
                    this.setPattern(patternNo, bytes);
                    ++count;
                    ++patternNo;
                }
                sprite0Stream.readFully(bytes, 0, 64);
                this.setPattern(patternNo, bytes);
                ++patternNo;
                sprite0Stream.readFully(bytes, 0, 64);
                this.setPattern(patternNo, bytes);
                ++patternNo;
                count = 0;
                while (count < 4) {
                    sprite0Stream.readFully(bytes, 0, 64);
                    this.setPattern(patternNo, bytes);
                    ++count;
                    ++patternNo;
                }
                count = 0;
                while (count < 4) {
                    sprite0Stream.readFully(bytes, 0, 64);
                    this.setPattern(patternNo, bytes);
                    ++count;
                    ++patternNo;
                }
                sprite0Stream.close();
            }
            catch (Exception e) {}
            // 방향별 타일 수 (방향 0~21, 나머지는 좌우 반전으로 만듦)
            final int[] tileCounts = { 6, 6, 6, 5, 5, 5, 5, 5, 7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 6, 6, 6, 8 };
            try {
                final DataInputStream sprite2Stream = new DataInputStream(PzBb.class.getResourceAsStream("/pbSprite2.bin"));
                sprite2Stream.readFully(bytes, 0, 64);
                this.setPattern(patternNo, bytes);
                ++patternNo;
                int direction = 0;
                while (direction < tileCounts.length) {
                    int count = 0;
                    while (count < tileCounts[direction]) {
                        sprite2Stream.readFully(bytes, 0, 64);
                        this.setPattern(patternNo, bytes);
                        ++count;
                        ++patternNo;
                    }
                    ++direction;
                }
                sprite2Stream.close();
            }
            catch (Exception e) {}
            try {
                final DataInputStream paletteStream = new DataInputStream(PzBb.class.getResourceAsStream("/pbPal.bin"));
                int color = 0;
                while (color < 256) {
                    // The palette holds 256 entries, each read as one int.
                    this.setPalette(color, paletteStream.readInt());
                    ++color;
                }
                paletteStream.close();
            }
            catch (Exception e) {}
            // Character numbers are handed out in the same order the patterns were loaded: 26 from
            // pbSprite1.bin (1+8+10+7), 14 from pbSprite0.bin (4+1+1+4+4), then 1 + 129 from
            // pbSprite2.bin, 170 in total. Adding, removing or reordering a sprite in one sequence
            // without the other shifts every later sprite.
            int charNo = 0;
            GameCanvas.popSprite = SpriteCanvas.createCharacterCommand(0, true, 0, false, false, charNo);
            ++charNo;
            int count = 0;
            while (count < 8) {
                GameCanvas.blockSprites[count] = SpriteCanvas.createCharacterCommand(0, true, 0, false, false, charNo);
                ++count;
                ++charNo;
            }
            count = 0;
            while (count < 10) {
                GameCanvas.digitSprites[count] = SpriteCanvas.createCharacterCommand(4, true, 0, false, false, charNo);
                ++count;
                ++charNo;
            }
            count = 0;
            while (count < 7) {
                GameCanvas.labelSprites[count] = SpriteCanvas.createCharacterCommand(4, true, 0, false, false, charNo);
                ++count;
                ++charNo;
            }
            count = 0;
            // A, B and C share the first four characters. B[1] and C[2] are then replaced by the
            // next two, which matches the 4 + 1 + 1 reads from pbSprite0.bin.
            while (count < 4) {
                GameCanvas.poseSpritesA[count] = SpriteCanvas.createCharacterCommand(3, true, 0, false, false, charNo);
                GameCanvas.poseSpritesB[count] = SpriteCanvas.createCharacterCommand(3, true, 0, false, false, charNo);
                GameCanvas.poseSpritesC[count] = SpriteCanvas.createCharacterCommand(3, true, 0, false, false, charNo);
                ++count;
                ++charNo;
            }
            GameCanvas.poseSpritesB[1] = SpriteCanvas.createCharacterCommand(3, true, 0, false, false, charNo);
            ++charNo;
            GameCanvas.poseSpritesC[2] = SpriteCanvas.createCharacterCommand(3, true, 0, false, false, charNo);
            ++charNo;
            count = 0;
            while (count < 4) {
                GameCanvas.poseSpritesD[count] = SpriteCanvas.createCharacterCommand(3, true, 0, false, false, charNo);
                ++count;
                ++charNo;
            }
            count = 0;
            while (count < 4) {
                GameCanvas.poseSpritesE[count] = SpriteCanvas.createCharacterCommand(3, true, 0, false, false, charNo);
                ++count;
                ++charNo;
            }
            GameCanvas.emptySprite = SpriteCanvas.createCharacterCommand(2, true, 0, false, false, charNo);
            ++charNo;
            int direction = 0;
            while (direction < tileCounts.length) {
                int tile = 0;
                int cell = 0;
                while (cell < 12) {
                    if (GameCanvas.patterns[direction][cell] > 0) {
                        GameCanvas.cellSprites[direction][tile] = SpriteCanvas.createCharacterCommand(2, true, 0, false, false, charNo);
                        if (direction != 21) {
                            // 반대 방향은 같은 타일을 좌우 반전해서 사용
                            GameCanvas.cellSprites[42 - direction][tile] = SpriteCanvas.createCharacterCommand(2, true, 0, false, true, charNo);
                        }
                        ++tile;
                        ++charNo;
                    }
                    ++cell;
                }
                ++direction;
            }
        }
        catch (Exception e) {}
        try {
            this.backgroundImage = Image.createImage("/bgStar.png");
        }
        catch (Exception e) {}
        if (this.soundPlayer == null) {
            this.soundPlayer = SoundPlayer.getPlayer();
            this.sounds = new Sound[7];
            this.sounds[0] = this.loadSound("bgm.mmf");
            this.sounds[1] = this.loadSound("gov.mmf");
            this.sounds[2] = this.loadSound("bub.mmf");
            this.sounds[3] = this.loadSound("mov.mmf");
            this.sounds[4] = this.loadSound("sht.mmf");
            this.sounds[5] = this.loadSound("frm.mmf");
            this.sounds[6] = this.loadSound("erb.mmf");
            this.musicTrack = this.soundPlayer.getTrack();
            this.effectTracks = new SoundTrack[3];
            this.effectTracks[0] = this.soundPlayer.getTrack();
            this.effectTracks[1] = this.soundPlayer.getTrack();
            this.effectTracks[2] = this.soundPlayer.getTrack();
            this.musicTrack.setSound(this.sounds[2]);
            this.musicTrack.setVolume(64);
            this.musicTrack.mute(this.musicMuted);
            this.musicTrack.setEventListener(this);
            this.effectTracks[0].setSound(this.sounds[3]);
            this.effectTracks[0].setVolume(127);
            this.effectTracks[0].mute(this.effectsMuted);
            this.effectTracks[1].setSound(this.sounds[5]);
            this.effectTracks[1].setVolume(127);
            this.effectTracks[1].mute(this.effectsMuted);
            this.effectTracks[2].setSound(this.sounds[6]);
            this.effectTracks[2].setVolume(100);
            this.effectTracks[2].mute(this.effectsMuted);
        }
    }

    // 보드의 블록을 그리고 미리보기와 점수를 그림
    private void drawBoard(int grayFromRow) {
        boolean shake = false;
        try {
            final int shotCount = this.shotCount;
            final int blinkCounter = this.blinkCounter & 0xFF;
            // 보드가 내려오기 직전이면 블록을 흔들어 표시
            if (shotCount >= (this.speedBits >> this.levelIndex * 2 & 0x3) + 3 - 2) {
                if (shotCount == (this.speedBits >> this.levelIndex * 2 & 0x3) + 3 - 2) {
                    if ((blinkCounter & 0x3) == 0x3) {
                        shake = true;
                    }
                }
                else if ((blinkCounter & 0x1) == 0x1) {
                    shake = true;
                }
                // blinkCounter wraps from 240 back to 0 and only advances while the board is
                // shaking.
                if (blinkCounter >= 240) {
                    this.blinkCounter = 0;
                }
                else {
                    ++this.blinkCounter;
                }
            }
            this.copyArea(0, 0, this.screenWidth, this.screenHeight, this.offsetX, this.offsetY);
            this.dangerZone = false;
            int row = 9;
            while (row >= 0) {
                int rowShift = 0;
                // 마지막 칸이 -1인 줄은 반 칸 오른쪽으로 밀어서 그림
                if (this.gameState.board[5 + 6 * row] == -1) {
                    rowShift = 4;
                }
                int col = 0;
                while (col < 6) {
                    // The board is row-major, with 6 cells per row and rows 0..9. So cellIndex =
                    // col + 6 * row, e.g. col 2 of row 3 is 20.
                    final int cellIndex = col + 6 * row;
                    final int cell = this.gameState.board[cellIndex];
                    if (cell > 0) {
                        // Bit 0x10 flags a tile being removed. It is drawn once, with
                        // popSprite while in state 4, and then passed to clearTile. The low 4
                        // bits hold the color 1..8, which is the blockSprites index plus one.
                        if ((cell & 0x10) == 0x10) {
                            if (this.state == 4) {
                                this.drawSpriteChar(GameCanvas.popSprite, (short)(GameCanvas.baseX + (col << 3) + rowShift), (short)(GameCanvas.baseY + (row << 3)));
                            }
                            else {
                                this.drawSpriteChar(GameCanvas.blockSprites[(cell & 0xF) - 1], (short)(GameCanvas.baseX + (col << 3) + rowShift), (short)(GameCanvas.baseY + (row << 3) + 4));
                            }
                            this.gameState.clearTile(cellIndex);
                        }
                        else {
                            final int color = cell & 0xF;
                            if (this.state < 0) {
                                // After game over, rows at or below grayFromRow are drawn with
                                // blockSprites[7]. run() passes 8 down to 0, so that region grows
                                // upward one row per frame until it covers the whole board.
                                if (row >= grayFromRow) {
                                    this.drawSpriteChar(GameCanvas.blockSprites[7], (short)(GameCanvas.baseX + (col << 3) + rowShift), (short)(GameCanvas.baseY + (row << 3)));
                                }
                                else {
                                    this.drawSpriteChar(GameCanvas.blockSprites[color - 1], (short)(GameCanvas.baseX + (col << 3) + rowShift), (short)(GameCanvas.baseY + (row << 3)));
                                }
                            }
                            else {
                                this.drawSpriteChar(GameCanvas.blockSprites[color - 1], (short)(GameCanvas.baseX + (col << 3) + rowShift), (short)(GameCanvas.baseY + (row << 3) + (shake ? 1 : 0)));
                                // Any tile in rows 6..9 turns on dangerZone, which the animation
                                // in run() uses to choose poseSpritesD.
                                if (row > 5) {
                                    this.dangerZone = true;
                                }
                            }
                        }
                    }
                    ++col;
                }
                --row;
            }
        }
        catch (Exception e) {
            System.out.println("ignore exception");
        }
        this.drawPreview();
        this.drawScore();
    }

    // 미리보기 블록 및 현재 플레이 중인 블록을 그림
    public void drawPreview() {
        try {
            final int nextIndex = this.gameState.nextPiece - 1;
            this.drawSpriteChar(GameCanvas.blockSprites[nextIndex], (short)(GameCanvas.baseX + 35), (short)(GameCanvas.baseY + 80));
            short[] characterSprites = GameCanvas.poseSpritesA;
            if (this.state >= 0) {
                if (this.animState == 0) {
                    characterSprites = GameCanvas.poseSpritesA;
                }
                else if (this.animState == 1) {
                    characterSprites = GameCanvas.poseSpritesB;
                }
                else if (this.animState == 2) {
                    characterSprites = GameCanvas.poseSpritesC;
                }
                else if (this.animState == 3) {
                    characterSprites = GameCanvas.poseSpritesD;
                }
                // A pose other than A is shown for one drawn frame only; run() must set it again
                // each tick to keep it on screen.
                if (this.animState > 0) {
                    this.animState = 0;
                }
            }
            else {
                characterSprites = GameCanvas.poseSpritesE;
            }
            this.drawSpriteChar(characterSprites[0], (short)GameCanvas.baseX, (short)(this.offsetY + 96));
            this.drawSpriteChar(characterSprites[1], (short)(GameCanvas.baseX + 8), (short)(this.offsetY + 96));
            this.drawSpriteChar(characterSprites[2], (short)GameCanvas.baseX, (short)(this.offsetY + 104));
            this.drawSpriteChar(characterSprites[3], (short)(GameCanvas.baseX + 8), (short)(this.offsetY + 104));
            int gridY = 12 + this.offsetY;
            int gridX = 8 + this.offsetX;
            // The reset request from keyPressed is applied here, during drawing, which returns the
            // aim to direction 21.
            if (this.resetPattern) {
                this.patternIndex = 21;
                this.resetPattern = false;
            }
            // Directions above 21 are drawn one 8 px cell further right.
            if (this.patternIndex > 21) {
                gridX = 16 + this.offsetX;
            }
            int row = 0;
            while (row < 4) {
                int col = 0;
                while (col < 3) {
                    // Each pattern row is read as 4 rows of 3 cells. A value n > 0 is tile n - 1
                    // of cellSprites for the same direction. A 0 draws emptySprite, so tiles left
                    // from the previous direction are overwritten.
                    if (GameCanvas.patterns[this.patternIndex][row * 3 + col] > 0) {
                        this.drawSpriteChar(GameCanvas.cellSprites[this.patternIndex][GameCanvas.patterns[this.patternIndex][row * 3 + col] - 1], (short)(gridX + (16 + col * 8)), (short)(gridY + (72 + row * 8)));
                    }
                    else {
                        this.drawSpriteChar(GameCanvas.emptySprite, (short)(gridX + (16 + col * 8)), (short)(gridY + (72 + row * 8)));
                    }
                    ++col;
                }
                ++row;
            }
            final int currentIndex = this.gameState.currentPiece - 1;
            // The moving piece is drawn only while aiming or flying (state below 3), or before the
            // game starts. During the clear and spawn states it is hidden. Its sprite sits 8 px
            // left of and above pixelX, pixelY.
            if (this.running && this.state < 3) {
                this.drawSpriteChar(GameCanvas.blockSprites[currentIndex], (short)(GameCanvas.baseX - 4 + (this.gameState.pixelX - 4)), (short)(GameCanvas.baseY - 4 + (this.gameState.pixelY - 4)));
            }
            else if (this.state == 0) {
                this.drawSpriteChar(GameCanvas.blockSprites[currentIndex], (short)(GameCanvas.baseX - 4 + (this.gameState.pixelX - 4)), (short)(GameCanvas.baseY - 4 + (this.gameState.pixelY - 4)));
            }
        }
        catch (Exception e) {
            System.out.println("ignore exception");
        }
    }

    // 점수, 레벨, 하이스코어 표시
    private void drawScore() {
        try {
            final int displayLevel = this.level + 1;
            int displayScore = this.score;
            if (displayScore > 99999) {
                displayScore = 99999;
            }
            // The record is saved as soon as the score passes the stored high score, and again on
            // each later increase.
            if (this.score > this.highScore) {
                this.highScore = this.score;
                this.menuCanvas.setSettings(this.highScore, this.musicMuted, this.effectsMuted);
                this.menuCanvas.saveRecord();
            }
            int highScore = this.highScore;
            if (highScore > 99999) {
                highScore = 99999;
            }
            try {
                final char[] levelDigits = Integer.toString(displayLevel).toCharArray();
                final int levelLength = levelDigits.length;
                int k = 0;
                while (k < levelLength) {
                    // Digits are right-aligned in 5 columns of 8 px. A value of length L puts
                    // digit k in column 5 - (L - k), so 123 fills columns 2..4. Values are clamped
                    // at 99999, so they never need more than 5 columns.
                    this.drawSpriteChar(GameCanvas.digitSprites[Character.digit(levelDigits[k], 10)], (short)(76 + this.offsetX + (5 - (levelLength - k)) * 8), (short)(28 + this.offsetY));
                    ++k;
                }
                final char[] scoreDigits = Integer.toString(displayScore).toCharArray();
                final int scoreLength = scoreDigits.length;
                k = 0;
                while (k < scoreLength) {
                    this.drawSpriteChar(GameCanvas.digitSprites[Character.digit(scoreDigits[k], 10)], (short)(76 + this.offsetX + (5 - (scoreLength - k)) * 8), (short)(52 + this.offsetY));
                    ++k;
                }
                final char[] highScoreDigits = Integer.toString(highScore).toCharArray();
                final int highScoreLength = highScoreDigits.length;
                k = 0;
                while (k < highScoreLength) {
                    this.drawSpriteChar(GameCanvas.digitSprites[Character.digit(highScoreDigits[k], 10)], (short)(76 + this.offsetX + (5 - (highScoreLength - k)) * 8), (short)(76 + this.offsetY));
                    ++k;
                }
            }
            catch (Exception e) {}
        }
        catch (Exception e) {
            System.out.println("ignore exception");
        }
    }

    // 배경과 프레임 버퍼를 화면에 그림
    public void paint(final Graphics g) {
        // backgroundDrawn is 0 after construction, resume(), restart() and leaving for the title
        // screen. The next paint then fills white, draws the background at the top-left anchor and
        // starts the music track again.
        if (this.backgroundDrawn == 0) {
            System.gc();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.backgroundImage != null) {
                g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            this.copyArea(0, 0, this.screenWidth, this.screenHeight, this.offsetX, this.offsetY);
            this.backgroundDrawn = 1;
            if (this.musicTrack != null) {
                this.musicTrack.play();
            }
        }
        // At -2 on a 132 px wide screen, the background, board and labels are redrawn on every
        // paint.
        if (this.state == -2 && this.screenWidth == 132) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.backgroundImage != null) {
                g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            this.copyArea(0, 0, this.screenWidth, this.screenHeight, this.offsetX, this.offsetY);
            this.drawBoard(0);
            this.drawLabels();
        }
        try {
            this.drawFrameBuffer(0, 0);
        }
        catch (Exception e) {
            System.out.println("ignore exception");
        }
    }

    // 레이블을 화면에 표시함
    public void drawLabels() {
        this.drawSpriteChar(GameCanvas.labelSprites[0], (short)(24 + this.offsetX), (short)(40 + this.offsetY));
        this.drawSpriteChar(GameCanvas.labelSprites[1], (short)(32 + this.offsetX), (short)(40 + this.offsetY));
        this.drawSpriteChar(GameCanvas.labelSprites[2], (short)(40 + this.offsetX), (short)(40 + this.offsetY));
        this.drawSpriteChar(GameCanvas.labelSprites[3], (short)(48 + this.offsetX), (short)(40 + this.offsetY));
        this.drawSpriteChar(GameCanvas.labelSprites[4], (short)(24 + this.offsetX), (short)(52 + this.offsetY));
        this.drawSpriteChar(GameCanvas.labelSprites[5], (short)(32 + this.offsetX), (short)(52 + this.offsetY));
        this.drawSpriteChar(GameCanvas.labelSprites[3], (short)(40 + this.offsetX), (short)(52 + this.offsetY));
        this.drawSpriteChar(GameCanvas.labelSprites[6], (short)(48 + this.offsetX), (short)(52 + this.offsetY));
    }

    // 주요 루프 (패턴 이동, 애니메이션 등)
    public void run() {
        int blinkPhase = 0;
        while (this.running) {
            try {
                Thread.sleep(10L);
            }
            catch (Exception e) {}
            if (this.state == 2) {
                int step = 0;
                while (step < 8) {
                    // Up to 8 shot steps run per tick while stepShot returns 2 or more. A result
                    // of 0 hands over to the clear step. Any other value below 2 plays the effect
                    // on track 1 and leaves the state at 2 for the next tick.
                    final int stepResult = this.gameState.stepShot();
                    if (stepResult >= 2) {
                        ++step;
                    }
                    else {
                        if (stepResult == 0) {
                            this.state = 3;
                            break;
                        }
                        if (this.effectTracks != null && this.effectTracks[1] != null) {
                            this.effectTracks[1].play();
                        }
                        break;
                    }
                }
            }
            else if (this.state == 3) {
                final int cleared = this.gameState.clearConnected();
                if (cleared > 0) {
                    this.clearedTotal += cleared;
                    this.tilesCleared += cleared;
                    // Connected tiles score 10 each. A nonzero result moves on to the drop check
                    // in state 4, while zero skips it.
                    this.score += cleared * 10;
                    this.state = 4;
                    if (this.effectTracks != null && this.effectTracks[2] != null) {
                        this.effectTracks[2].play();
                    }
                }
                else {
                    this.state = 5;
                }
            }
            else if (this.state == 4) {
                int dropped = this.gameState.markDropped();
                if (dropped > 0) {
                    this.droppedTotal += dropped;
                    this.tilesCleared += dropped;
                    if (dropped > 12) {
                        dropped = 12;
                    }
                    // The dropped-tile bonus doubles per tile: 1 → 20, 3 → 80, capped at 12 →
                    // 40960. droppedTotal and tilesCleared still receive the uncapped count.
                    this.score += 20 << dropped - 1;
                }
                this.state = 5;
            }
            else if (this.state == 5) {
                // This uses the same threshold as the shake in drawBoard: f + 3 shots, with f read
                // 2 bits at a time from speedBits at bit 2 * levelIndex. Resetting shotCount
                // here is also what lets the level check below pass.
                if (this.shotCount >= (this.speedBits >> this.levelIndex * 2 & 0x3) + 3) {
                    this.shotCount = 0;
                    this.gameState.lowerBoard(this.levelIndex);
                }
                if (this.gameState.tileCount == 0) {
                    // Clearing the whole board gives 5000 per level, e.g. 10000 at the second
                    // level.
                    this.score += 5000 * (this.level + 1);
                }
                // A level is gained per 47 removed tiles, counting both connected and dropped
                // ones. It only happens on a pass where shotCount is 0, so a level-up waits
                // until the board has just been lowered or no shot has been counted yet. Whatever
                // exceeds 47 carries into the next level.
                if (this.tilesCleared >= 47 && this.shotCount == 0) {
                    ++this.level;
                    // levelIndex stays within 0..9, so the shift into speedBits never goes past
                    // bit 19. After level 9 it follows the last digit of level, e.g. level 10 → 0
                    // and level 13 → 3.
                    if (++this.levelIndex > 9) {
                        this.levelIndex = this.level - this.level / 10 * 10;
                    }
                    this.tilesCleared -= 47;
                }
                this.state = 6;
            }
            else if (this.state == 6) {
                // Indices 54..59 are row 9, the last row of the 6-wide board. Any tile there ends
                // the loop after this pass, though a new piece is still spawned and drawn once.
                for (int j = 59; j >= 54; --j) {
                    if (this.gameState.board[j] > 0) {
                        this.running = false;
                    }
                }
                this.gameState.spawnPiece(this.score);
                if (this.effectTracks != null && this.effectTracks[0] != null && this.effectTracks[0].getSound() == this.sounds[4]) {
                    this.effectTracks[0].stop();
                    this.effectTracks[0].removeSound();
                    this.effectTracks[0].setVolume(127);
                    this.effectTracks[0].mute(this.effectsMuted);
                    this.effectTracks[0].setSound(this.sounds[3]);
                }
                this.state = 1;
            }
            // While an aim key is held the direction moves one step per tick, roughly every 10 ms,
            // and stops at 0 and at 42.
            if (this.keyHeld) {
                if ((this.lastKey == KEY_NUM4 || this.lastKey == LEFT) && this.patternIndex > 0) {
                    --this.patternIndex;
                }
                else if ((this.lastKey == KEY_NUM6 || this.lastKey == RIGHT) && this.patternIndex < 42) {
                    ++this.patternIndex;
                }
            }
            if (this.state > 0) {
                this.drawBoard(0);
                this.repaint();
                this.serviceRepaints();
            }
            // Outside the danger zone the pose flips between B and C once every 20 ticks. In the
            // danger zone D is set on every tick from the 20th to the 40th before the timer
            // restarts, so D shows for about 21 frames out of 41.
            if (this.animTimer >= 20) {
                if (this.dangerZone) {
                    this.animState = 3;
                    if (this.animTimer == 40) {
                        this.animTimer = 0;
                    }
                    else {
                        ++this.animTimer;
                    }
                }
                else {
                    if (blinkPhase == 1) {
                        blinkPhase = 2;
                        this.animState = 2;
                    }
                    else {
                        blinkPhase = 1;
                        this.animState = 1;
                    }
                    this.animTimer = 0;
                }
            }
            else {
                ++this.animTimer;
            }
        }
        // State -1 covers the game-over animation. -2 is set once that ends or once the title
        // screen has been shown.
        this.state = -1;
        if (!this.exitRequested) {
            // The game-over music replaces only sounds[0]. restart() later changes sounds[1] back
            // to sounds[2].
            if (this.musicTrack != null && this.musicTrack.getSound() == this.sounds[0]) {
                this.musicTrack.stop();
                this.musicTrack.removeSound();
                this.musicTrack.setVolume(80);
                this.musicTrack.mute(this.musicMuted);
                this.musicTrack.setSound(this.sounds[1]);
                this.musicTrack.play();
            }
            int k = 8;
            while (k >= 0) {
                try {
                    Thread.sleep(10L);
                }
                catch (Exception e) {}
                this.drawBoard(k);
                if (k == 0) {
                    this.drawLabels();
                }
                this.repaint();
                this.serviceRepaints();
                --k;
            }
            this.addCommand(this.retryCommand);
        }
        else {
            // This path means Main was chosen during play. commandAction has already released the
            // sound tracks, and this thread hands over to the title screen after saving the
            // settings.
            this.backgroundDrawn = 0;
            this.menuCanvas.setSettings(this.highScore, this.musicMuted, this.effectsMuted);
            this.menuCanvas.saveRecord();
            this.menuCanvas.showTitle();
            Display.getDisplay(this.midlet).setCurrent(this.menuCanvas);
        }
        this.state = -2;
    }

    // 커맨드 입력 처리 (메인/재시도)
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.mainCommand) {
            if (this.musicTrack != null) {
                this.musicTrack.stop();
                try {
                    this.musicTrack.removeSound();
                }
                catch (Exception e) {
                    System.out.println("ignore exception");
                }
                this.soundPlayer.disposeTrack(this.musicTrack);
                this.musicTrack = null;
            }
            for (int i = 0; i < 3; ++i) {
                if (this.effectTracks[i] != null) {
                    this.effectTracks[i].stop();
                    this.effectTracks[i].removeSound();
                    this.soundPlayer.disposeTrack(this.effectTracks[i]);
                    this.effectTracks[i] = null;
                }
            }
            // With soundPlayer null, the next initGame loads all sounds and tracks again.
            this.soundPlayer = null;
            // At -2 run() has already finished, so the title screen is shown from here. Otherwise
            // the running thread is stopped and shows it at the end of run().
            if (this.state == -2) {
                this.removeCommand(this.retryCommand);
                this.backgroundDrawn = 0;
                this.menuCanvas.setSettings(this.highScore, this.musicMuted, this.effectsMuted);
                this.menuCanvas.saveRecord();
                this.menuCanvas.showTitle();
                Display.getDisplay(this.midlet).setCurrent(this.menuCanvas);
            }
            else {
                this.exitRequested = true;
                this.running = false;
            }
            this.disposeFrameBuffer();
            return;
        }
        if (command == this.retryCommand) {
            this.restart();
        }
    }

    // 키 입력 처리 (조준 초기화, 조준 이동, 발사, 음악/효과음 음소거 전환)
    public void keyPressed(final int keyCode) {
        int action = keyCode;
        if (keyCode < 0) {
            action = this.getGameAction(keyCode);
        }
        // Only negative codes are translated through getGameAction, so a key code and a game
        // action of the same value do the same.
        if (action == KEY_NUM2 || action == UP) {
            if (this.running) {
                synchronized (this) {
                    this.resetPattern = true;
                }
            }
        }
        else if (action == KEY_NUM4 || action == KEY_NUM6 || action == LEFT || action == RIGHT) {
            if (this.running && !this.keyHeld) {
                this.lastKey = action;
                this.keyHeld = true;
                if (this.state == 1 && this.effectTracks != null && this.effectTracks[0] != null) {
                    this.effectTracks[0].play(0);
                }
            }
        }
        else if (action == KEY_NUM5 || action == FIRE) {
            if (this.running && this.state == 1) {
                System.gc();
                this.keyHeld = false;
                // The board reads the aim from tableIndex, so it is set here before run() handles
                // state 2. The shot also counts toward lowering the board.
                this.gameState.tableIndex = this.patternIndex;
                synchronized (this) {
                    this.state = 2;
                }
                ++this.shotCount;
                if (this.effectTracks != null && this.effectTracks[0] != null) {
                    // Track 0 swaps from the aim sound (sounds[3]) to the shot sound (sounds[4])
                    // at volume 64. State 6 in run() swaps it back at volume 127.
                    if (this.effectTracks[0].getSound() == this.sounds[3]) {
                        this.effectTracks[0].stop();
                        this.effectTracks[0].removeSound();
                        this.effectTracks[0].setVolume(64);
                        this.effectTracks[0].mute(this.effectsMuted);
                        this.effectTracks[0].setSound(this.sounds[4]);
                    }
                    if (this.effectTracks[0].getState() == 2) {
                        this.effectTracks[0].stop();
                    }
                    this.effectTracks[0].play();
                }
            }
        }
        else if (action == KEY_STAR) {
            synchronized (this) {
                this.musicMuted = !this.musicMuted;
            }
            this.musicTrack.mute(this.musicMuted);
            // Mute toggles are saved immediately through the menu canvas.
            this.menuCanvas.setSettings(this.highScore, this.musicMuted, this.effectsMuted);
            this.menuCanvas.saveRecord();
        }
        else if (action == KEY_POUND) {
            synchronized (this) {
                this.effectsMuted = !this.effectsMuted;
            }
            this.effectTracks[0].mute(this.effectsMuted);
            this.effectTracks[1].mute(this.effectsMuted);
            this.effectTracks[2].mute(this.effectsMuted);
            this.menuCanvas.setSettings(this.highScore, this.musicMuted, this.effectsMuted);
            this.menuCanvas.saveRecord();
        }
    }

    // 키 해제 시 패턴 이동 상태 종료
    public void keyReleased(final int keyCode) {
        int action = keyCode;
        if (keyCode < 0) {
            action = this.getGameAction(keyCode);
        }
        if (action == KEY_NUM4 || action == KEY_NUM6 || action == LEFT || action == RIGHT) {
            this.keyHeld = false;
            // Releasing an aim key while aiming stops the aim sound if the track reports state 2.
            if (this.state == 1 && this.effectTracks[0].getState() == 2) {
                this.effectTracks[0].stop();
            }
        }
    }

    // 화면 재개 시 배경과 게임 화면을 다시 그림
    public void resume() {
        this.backgroundDrawn = 0;
        this.repaint();
        if (this.state < 0) {
            this.drawBoard(0);
            this.drawLabels();
            this.repaint();
        }
    }

    // 게임 재시작 처리 (사운드 전환 포함)
    public void restart() {
        System.gc();
        this.removeCommand(this.retryCommand);
        this.initGame(this.highScore, this.musicMuted, this.effectsMuted);
        if (this.musicTrack.getSound() == this.sounds[1]) {
            this.musicTrack.stop();
            this.musicTrack.removeSound();
            this.musicTrack.setVolume(64);
            this.musicTrack.mute(this.musicMuted);
            this.musicTrack.setSound(this.sounds[2]);
        }
        this.backgroundDrawn = 0;
        this.repaint();
        this.state = 1;
        this.running = true;
        new Thread(this).start();
    }

    // 사운드 파일 로딩 (4바이트 헤더 뒤에 데이터 길이를 다시 기록)
    private Sound loadSound(final String name) {
        byte[] data;
        try {
            // The file holds a 4-byte header, a 4-byte big-endian length, then length bytes of
            // data. The buffer is rebuilt as header + length + data, length + 8 bytes long. For a
            // length of 1000 it is 1008 bytes, with bytes 4..7 set to 00 00 03 E8. Any failure
            // returns null instead of a Sound.
            final DataInputStream dataInputStream = new DataInputStream(PzBb.class.getResourceAsStream("/" + name));
            final byte[] header = new byte[4];
            for (int i = 0; i < 4; ++i) {
                header[i] = dataInputStream.readByte();
            }
            final int length = dataInputStream.readInt();
            data = new byte[length + 8];
            dataInputStream.readFully(data, 8, length);
            for (int i = 0; i < 4; ++i) {
                data[i] = header[i];
            }
            data[4] = (byte)(length >> 24 & 0xFF);
            data[5] = (byte)(length >> 16 & 0xFF);
            data[6] = (byte)(length >> 8 & 0xFF);
            data[7] = (byte)(length & 0xFF);
            dataInputStream.close();
        }
        catch (Exception e) {
            return null;
        }
        try {
            return new Sound(data);
        }
        catch (Exception e) {
            return null;
        }
    }

    // 시작 음악이 끝나면 배경 음악을 반복 재생
    public void eventOccurred(final int event) {
        try {
            // When sounds[2] reports event -1, the track switches to sounds[0] at volume 64 and
            // keeps the current mute flag.
            if (event == -1 && this.musicTrack.getSound() == this.sounds[2]) {
                this.musicTrack.stop();
                this.musicTrack.removeSound();
                this.musicTrack.setVolume(64);
                this.musicTrack.mute(this.musicMuted);
                this.musicTrack.setSound(this.sounds[0]);
                this.musicTrack.play(0);
            }
        }
        catch (Exception e) {
            System.out.println("ignore exception");
        }
    }

    static {
        // loadResources adds the centering offsets to these values.
        GameCanvas.baseX = 16;
        GameCanvas.baseY = 20;
    }
}
