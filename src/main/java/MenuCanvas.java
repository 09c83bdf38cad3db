/*
 * A full-screen title menu with four options. UP and DOWN move a highlight index that wraps
 * between 0 and 3, and each move repaints a red frame over the static menu image. The left soft
 * key acts on the selected index: it starts a new game or a saved game by running a SplashCanvas
 * on its own thread and showing it, opens a help form, or exits. Starting either game clears the
 * shared menu image.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas{
	/**
	 * Static and set to null when a game starts, so loadMenuImage must run again before this menu
	 * is painted.
	 */
	public static Image menuImage;
	public static GameCanvas game;
	public static MG midlet;
	/**
	 * Stays within 0 to 3 because keyPressed wraps it.
	 */
	public static byte menuIndex;//游戏目前所在的选项编号
	public static SplashCanvas worker=null;//goto Canvas	
	public Thread workerThread;//使用线程	
	
	public MenuCanvas(MG gameMidlet) {
		loadMenuImage();
		menuIndex=0;//选中第一个选项
		repaint();
		midlet = gameMidlet;
	}
	
	void startGame(){
		worker = null;
		// The argument selects the mode: 1 here for a new game, 0 in startSavedGame.
		worker = new SplashCanvas(1);
		workerThread = new Thread(worker);
		workerThread.start();
		MG.showScreen(worker);
		menuImage = null;
	}
	
	public static void  loadMenuImage(){
		try {
			// A failed load is ignored and leaves menuImage as it was.
			menuImage = Image.createImage("/menu.png");
		}catch (IOException e) {
		}
	}
	void startSavedGame(){
		worker = null;
		worker = new SplashCanvas(0);
		workerThread = new Thread(worker);
		workerThread.start();
		MG.showScreen(worker);
		menuImage = null;
	}
	public void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)){
			case Canvas.UP:
				// Wraps around: UP from 0 goes to 3.
				if(menuIndex > 0){
					menuIndex--;//选项上移
				}else{
					menuIndex = 3;//转到最后一个选项
				}
				repaint();
				break;

			case Canvas.DOWN:
				if(menuIndex < 3){
					menuIndex++;//选项下移
				}else{
					menuIndex = 0;//转到第1个选项
				}
				repaint();
				break;
		}
		// The soft key is checked after the switch, so it acts on the index as it stands after any
		// move.
		if(keyCode == FullCanvas.KEY_SOFT1){
			switch(menuIndex){
				case 0:
					startGame();//开始游戏
					break;
				case 1:
					// With no saved record this option does nothing.
					if(new RecordStorage().hasSavedRecord()){
						startSavedGame();//读取记录
					}
					break;
				case 2:
					// The form is built and shown only while midlet.form is null.
					if(midlet.form==null){
						midlet.backToMenuCommand = new Command("返回", Command.BACK, 0);
						midlet.form = new Form("帮助");
						midlet.form.append("游戏背景：");
						midlet.form.append("为完成父亲的遗愿，李景鸿决定前往蓬莱仙岛寻找徐敬业与骆宾王的遗孀，辅助完成复国大业。但一路上困难重重，李景鸿能否顺利到达蓬莱仙岛呢？又能否完成父亲的遗愿呢？");
						midlet.form.append(" ");
						midlet.form.append("操作方法：");
						midlet.form.append("游戏中用方向键和2、4、6、8键控制主角移动以及进行菜单选择，左浏览键和5键选定， 9键调出/关闭属性菜单，左浏览键调出操作菜单。");
						midlet.form.append(" ");
						midlet.form.append("发行商：Sample Publishing Co.");
						midlet.form.append("发行商网站：www.publisher.example ");
						midlet.form.append("开发商：示例工作室 Sample Studio");
						midlet.form.append("开发商网站：www.developer.example");
						midlet.form.append("客服Email：support@publisher.example");
						midlet.form.append("客服电话：(000)00000000");
						midlet.form.addCommand(midlet.backToMenuCommand);
						midlet.form.setCommandListener(midlet);
						MG.showScreen(midlet.form);
					}
					break;
				case 3:
					midlet.exit();
					break;
			}
		}
	}
	public void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL));
		g.setColor(0x0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(menuImage, 0, 0, 0);
		g.setColor(0xff0000);
		// Rows are 19 pixels apart, so index 2 puts the frame at y = 23 + 19 * 2 = 61.
		g.drawRect(23, 23+(18+1)*menuIndex, 58, 14);
		g.setColor(0x0);
		g.drawString("(C)Sample Studio", 35, 113, 0); 
	}
}
