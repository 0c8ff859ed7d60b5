import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void resultBonusNextBriefingThenDeath() {
        Phone.toMenu();
        Phone.newGame(2);
        Phone.clearLevel();
        Phone.screen(9);
        // The result adds the energy bonus and the level's points to the score.
        assertEquals(GameCanvas.energy * 10000 / 180, GameCanvas.roundBonus);
        assertEquals(GameCanvas.roundBonus + GameCanvas.bonusPoints, GameCanvas.score);
        int ammo = GameCanvas.ammo;
        // After level 3 the bonus screen gives three bombs.
        Phone.until(Phone.LEFT, () -> Phone.on(18));
        assertEquals(Math.min(9, ammo + 3), GameCanvas.ammo);
        Phone.until(Phone.LEFT, () -> Phone.on(17));
        assertEquals(3, GameCanvas.level);
        assertEquals(GameCanvas.strings[3].substring(0, 10), Phone.message(17)[0].substring(0, 10));

        // Level 4, lost: 9, 10, 12, then the end screen, as the score ranks.
        Phone.until(Phone.LEFT, () -> Phone.on(16));
        Phone.until(Phone.LEFT, () -> Phone.on(8));
        Phone.loseLevel();
    }
}
