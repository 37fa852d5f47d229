import org.junit.Test;
public class ScratchTmp {
    @Test
    public void t() throws Exception {
        Play.newGame(1);
        System.out.println("fontH " + RandomUtil.fontHeight + " cw " + RandomUtil.charWidth + " lineH " + (RandomUtil.fontHeight + RandomUtil.lineSpacing));
        for (int s = 0; s < 3; s++) System.out.println("story " + s + " lines " + RandomUtil.wrapText(GameData.storyTexts[s * 2 + 1], null, 156).length);
        System.out.println("inlay4 " + RandomUtil.wrapText(GameData.inlayTexts[4], null, 190 - RandomUtil.charWidth).length);
        System.out.println("equip8 " + RandomUtil.wrapText("x|x|x|x|x|x|x", null, 156).length);
        System.out.println("lottery0 " + RandomUtil.wrapText(GameData.lotteryTexts[0], null, 156).length);
        System.out.println("player " + GameWorld.player.x + "," + GameWorld.player.y + " dir " + GameWorld.player.getDirection() + " st " + GameWorld.player.stamina + "/" + GameWorld.player.maxStamina + " hp " + MainGameScreen.hp + "/" + MainGameScreen.maxHp);
        System.out.println("rgb " + Integer.toHexString(Play.screen.getWidth()));
    }
}
