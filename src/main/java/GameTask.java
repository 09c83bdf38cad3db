/*
 * A TimerTask that advances one battle step on the GameCanvas each time it runs, with the
 * behaviour chosen by the phase given at construction. Phase 8 is the turn dispatcher: it checks
 * for a win or a loss, then picks whose turn it is from game.battlePhase and starts that fighter's
 * action through useSkill. The other phases play one action as a short animation, with step
 * counting the ticks. They move battlers and the effect image, change hp, vigor and qi, and
 * repaint each tick. Most action phases end by setting battlePhase and calling
 * game.stopSkillTask(). Slot 0 of battlers is the monk, 1–3 are allies and 4–7 are enemies.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public class GameTask extends TimerTask {

    /**
     * Canvas whose fields every tick reads and changes. Apart from the counters below, the task
     * keeps no battle state of its own.
     */
    GameCanvas game;
    /**
     * phase never changes after construction. step counts this task's ticks. slot remembers which
     * fighter step 1 hit, for the later steps. target, the attacking enemy's index in phase 9, is
     * not set here, so it starts at 0.
     */
    int phase, slot, step, target;

    /**
     * Phases 5 and 6 deal their damage in the canvas's paint at step 5. It is set once dealt, so
     * another paint at that step deals none.
     */
    boolean damageDealt;

    /**
     * step starts at 1 because every stepped sequence begins with its case 1.
     */
    public GameTask(GameCanvas canvas,int taskPhase) {
        game = canvas;
        phase=taskPhase;
        step=1;
        slot=0;
    }

    /**
     * Each call does one frame of the phase's sequence. Most phases then increment step, so a
     * sequence moves forward one case per tick.
     */
    public void run() {
        switch (phase) {
            case 4://skill attack on the first enemy
                switch (step){
                    case 1:
                        GameCanvas.playTone(698,200);//attack tone
                        // Finds the lowest-numbered living enemy among slots 4–7 and stores its
                        // offset from 4 in slot, for steps 5 and 6.
                        for (int i = 0;i<4;i++){
                            if (game.battlers[i+4]!=null){
                                game.effectX=game.battlers[i+4].x;
                                // The effect starts 16 px above the enemy. Steps 2 and 3 each add
                                // 8, so it lands on the enemy's y, and steps 4 and 5 bounce it by
                                // 2.
                                game.effectY=game.battlers[i+4].y-16;
                                GameCanvas.overlayImage = GameCanvas.effectImages[3];
                                game.repaint();
                                slot=i;
                                break;
                            }
                        }
                        break;
                    case 2:
                        GameCanvas.playTone(587,200);
                        game.effectY+=8;
                        game.repaint();
                        break;
                    case 3:
                        game.effectY+=8;
                        GameCanvas.overlayImage = GameCanvas.effectImages[0];
                        game.repaint();
                        break;
                    case 4:
                        GameCanvas.playTone(587,200);//hit tone
                        game.effectY-=2;
                        game.repaint();
                        break;
                    case 5:
                        game.effectY+=2;
                        GameCanvas.playTone(523,200);
                        // Level 15 enemies take no skill damage. Example: skillLevels[0]=2 and
                        // lifestealPercent=20 give (5*4+15)*120/100 = 42.
                        if (game.battlers[slot+4].level!=15)game.battlers[slot+4].hp-=(5*game.skillLevels[0]*game.skillLevels[0]+15)*(100+game.lifestealPercent)/100;
                        // Clamping to 0 lets step 6 detect the kill with an exact ==0 test.
                        if (game.battlers[slot+4].hp<0)game.battlers[slot+4].hp=0;
                        game.repaint();
                        break;
                    case 6:
                        GameCanvas.overlayImage = null;
                        if (game.battlers[slot+4].hp==0){
                            // Reward for a kill, using integer division. An enemy of level 3 with
                            // GameCanvas.level 2 adds 100*9/2 = 450 to dialogLine and 4*9 = 36
                            // gold.
                            game.dialogLine+=100*game.battlers[slot+4].level*game.battlers[slot+4].level/GameCanvas.level;
                            game.goldEarned+=4*game.battlers[slot+4].level*game.battlers[slot+4].level;
                            // Emptying the slot counts toward the win test in phase 8, which needs
                            // all of slots 4–7 null.
                            game.battlers[slot+4]=null;
                        }
                        game.repaint();
                        break;
                    case 7:
                        // battlePhase 4 hands the turn to the enemies: phase 8 then scans upward
                        // from slot 4.
                        game.battlePhase=4;
                        game.repaint();
                        game.stopSkillTask();
                        break;
                }
                // Steps above 7 match no case, so later ticks only increment step.
                step++;
                break;
            case 5:
                // Phases 5 and 6 only count ticks. The canvas's paint reads step to draw them.
                step++;
                game.repaint();
                break;
            case 6:
                step++;
                game.repaint();
                break;
            case 7:
                // Each tick of phase 7 is passed straight to the canvas.
                game.onStepTick();
                break;
            case 8://turn-based fight
                // The dispatcher does nothing while the skill menu is open or skillTask is set.
                // The turn therefore waits for the player's choice or for a running action to
                // finish.
                if (game.inBattle&&!game.inSkillMenu&&game.skillTask==null){//don't handle if other menu is open
                    int i;
                    // When this loop ends, i is the first living enemy slot, or 8 if slots 4–7 are
                    // all empty.
                    for (i=4;i<8;i++)if (game.battlers[i]!=null)break;
                    if (i==8){//no minions left
                        // While a panel is shown the win is not applied, and the next tick tests
                        // again.
                        if (!game.inPanel){
                            game.battleWon=true;
                            game.inBattle=false;
                            // A win clears only the allies in slots 1–3, since the enemies are
                            // already gone. A loss clears slots 1–7.
                            for (int j=1;j<4;j++){
                                game.battlers[j]=null;
                            }
                            if (game.shieldActive){//disable shield after battle
                                game.shieldActive=!game.shieldActive;
                                GameCanvas.maxVigor=GameCanvas.level*GameCanvas.level+10*GameCanvas.level+60;
                                // Removes the shield's bonus: v - v*10s/(100+10s) equals
                                // v*100/(100+10s), capped at maxVigor. With s=2 and vigor 120, the
                                // result is 100. At level 2, maxVigor is 4+20+60 = 84, so vigor
                                // becomes 84.
                                GameCanvas.vigor=GameCanvas.vigor-GameCanvas.vigor*10*game.skillLevels[8]/(100+10*game.skillLevels[8])>GameCanvas.maxVigor?GameCanvas.maxVigor:GameCanvas.vigor-GameCanvas.vigor*10*game.skillLevels[8]/(100+10*game.skillLevels[8]);
                                GameCanvas.baseAttack=5*GameCanvas.level+2;
                                // attackPower is base plus weapon plus a percentage of base. At
                                // level 2 the base is 12, so weapon 5 and a bonus of 50 give
                                // 12+5+6 = 23.
                                game.attackPower=GameCanvas.baseAttack+game.weaponAttack+game.attackBonusPercent*GameCanvas.baseAttack/100;
                            }
                            game.repaint();
                        }
                    }else if(GameCanvas.vigor==0){//monk's dead
                        if (!game.inPanel){
                            game.battleLost=true;
                            game.inBattle=false;
                            for (int j=1;j<8;j++){
                                game.battlers[j]=null;
                            }
                            if (game.shieldActive){//disable shield after battle
                                game.shieldActive=!game.shieldActive;
                                GameCanvas.maxVigor=GameCanvas.level*GameCanvas.level+10*GameCanvas.level+60;
                                GameCanvas.vigor=GameCanvas.vigor-GameCanvas.vigor*10*game.skillLevels[8]/(100+10*game.skillLevels[8])>GameCanvas.maxVigor?GameCanvas.maxVigor:GameCanvas.vigor-GameCanvas.vigor*10*game.skillLevels[8]/(100+10*game.skillLevels[8]);
                                GameCanvas.baseAttack=5*GameCanvas.level+2;
                                game.attackPower=GameCanvas.baseAttack+GameCanvas.baseAttack*game.attackBonusPercent/100+game.weaponAttack;
                            }
                            game.repaint();
                        }
                    }else{//can fight
                        // Ally turns come down from slot 2 to slot 1. An empty ally slot passes
                        // the turn down: 2 goes to 1, and 1 goes to 0, the monk.
                        if (game.battlePhase<3&&game.battlePhase>0){//allies' phases
                            if (game.battlers[game.battlePhase]!=null)game.useSkill(game.battlePhase+20);
                            else game.battlePhase=game.battlePhase==2?1:0;
                        }else if(game.battlePhase==0){//monk's phase
                            // Opening the menu also makes the check at the top of this phase skip
                            // later ticks until the menu closes.
                            game.inSkillMenu=true;
                            if (game.hasBuff){
                                // effectTurns counts turns for both effects. The buff ends when the
                                // count reaches 1+skillLevels[6], and the shield ends once it
                                // passes skillLevels[8].
                                if (++game.effectTurns==1+game.skillLevels[6])game.hasBuff=!game.hasBuff;
                            }else if(game.shieldActive){
                                // When the shield expires, vigor drops to 80% and is capped. At
                                // level 2, vigor 120 becomes 96 and then 84. The monk's battler hp
                                // and attack are refreshed to match.
                                if (++game.effectTurns>game.skillLevels[8]){
                                    game.shieldActive=!game.shieldActive;
                                    GameCanvas.maxVigor=GameCanvas.level*GameCanvas.level+10*GameCanvas.level+60;
                                    GameCanvas.vigor=GameCanvas.vigor*80/100>GameCanvas.maxVigor?GameCanvas.maxVigor:GameCanvas.vigor*80/100;
                                    game.battlers[0].hp=GameCanvas.vigor;
                                    game.battlers[0].attack=5*GameCanvas.level+2;
                                    GameCanvas.baseAttack=game.battlers[0].attack;
                                    game.attackPower=GameCanvas.baseAttack+game.weaponAttack+game.attackBonusPercent*GameCanvas.baseAttack/100;
                                    // The monk's battler attack ends as attackPower, weapon and
                                    // bonus included, while baseAttack keeps the plain level
                                    // value.
                                    game.battlers[0].attack=game.attackPower;
                                }
                            }
                            game.repaint();
                        }else{//next fighter from the current phase on
                            // The loop leaves battlePhase on the first living enemy at or after
                            // the current slot and starts its attack with useSkill(12).
                            for (;game.battlePhase<8;game.battlePhase++){
                                if (game.battlers[game.battlePhase]!=null){
                                    game.useSkill(12);
                                    break;
                                }
                            }
                            // With no enemy left at or after the current slot, the turn goes back
                            // to the allies, starting at slot 2.
                            if (game.battlePhase>7)game.battlePhase=2;
                        }
                    }
                }
                break;
            case 9://enemy in slot target attacks
                if (step==1){
                    // The search runs from slot 3 down to the monk, so the highest-numbered living
                    // ally is hit first.
                    for (int i=3;i>=0;i--){
                        if (game.battlers[i]!=null){
                            if (i==0&&!game.hasBuff||i!=0){//skip monk while buffed
                                game.battlers[target].x=game.battlers[i].x+16;//move to the victim
                                // Snaps the attacker's y down to a multiple of 32. Ally 1, at y
                                // 80, gives 64.
                                game.battlers[target].y=game.battlers[i].y/32*32;
                                game.battlers[target].frame++;
                                int damage=game.battlers[target].attack;//damage per hit
                                if (i==0||game.battlers[target].level!=15)game.battlers[i].hp-=damage;//level 15 enemies hit allies twice as hard
                                else{
                                    game.battlers[i].hp-=2*damage;
                                }
                                if (game.battlers[i].hp<0)game.battlers[i].hp=0;
                                // vigor is refreshed from the monk's battler after every hit, also
                                // when an ally was the victim.
                                GameCanvas.vigor=game.battlers[0].hp;
                                // A living ally in slot 3 reflects damage to the attacker:
                                // attack*10*skillLevels[5]/100. Attack 20 with skill level 3
                                // reflects 6. Level 15 enemies take none.
                                if (i==3&&game.battlers[target].level!=15)game.battlers[target].hp-=game.battlers[target].attack*10*game.skillLevels[5]/100;
                                if (game.battlers[target].hp<0)game.battlers[target].hp=0;
                                game.repaint();
                                slot=i;
                                break;
                            }
                            // Reached only when the fighter found is a buffed monk. The increment
                            // then makes step 5, so the next tick ends the turn without a hit.
                            step=4;
                        }
                    }
                }else if(step==2){
                    // Step 2 pushes the victim back 5 px and step 3 returns it. Step 3 then sets
                    // the monk's frame to 130, or 150 under the shield.
                    game.battlers[slot].x-=5;//push the hit fighter back
                    if (slot==0) game.battlers[0].frame=141;
                    GameCanvas.playTone(988,100);
                    game.repaint();
                }else if(step==3){
                    game.battlers[slot].x+=5;
                    game.battlers[target].x=96;//back to its place
                    // Home y of an enemy is (target-4)*32, plus 15 for levels 4–6, because
                    // (level-1)/3 equals 1 only for those levels. Target 5 at level 5 goes to 47.
                    game.battlers[target].y=(target - 4) * 32+((game.battlers[target].level-1) / 3==1?15:0);
                    game.battlers[target].frame--;
                    if (slot==0){//monk was hit
                        if (!game.shieldActive)game.battlers[0].frame=130;
                        else game.battlers[0].frame=150;
                    }
                    if (game.battlers[slot].hp == 0)game.battlers[slot] = null;
                    if (game.battlers[target].hp == 0) {
                        // The kill reward is given only if the monk is still alive.
                        if (game.battlers[0].hp>0){
                            game.dialogLine+=100*game.battlers[target].level*game.battlers[target].level/GameCanvas.level;
                            game.goldEarned+=4*game.battlers[target].level*game.battlers[target].level;
                        }
                        game.battlers[target] = null;
                    }
                    game.repaint();
                }else{
                    // Moves the dispatcher to the next enemy slot. Past 7 it wraps to 2, which
                    // starts the allies' turn.
                    game.battlePhase++;
                    if (game.battlePhase>7)game.battlePhase=2;
                    game.repaint();
                    game.stopSkillTask();
                }
                step++;
                break;
            case 10://heal
                switch (step){
                    case 1:
                        GameCanvas.overlayImage = GameCanvas.effectImages[5];
                        // Steps 1–4 bob the effect image between y 112 and 96, and the heal is
                        // applied at step 4.
                        game.effectX=16;
                        game.effectY=112;
                        game.repaint();
                        break;
                    case 2:
                        game.effectY=96;
                        game.repaint();
                        break;
                    case 3:
                        game.effectY=112;
                        game.repaint();
                        break;
                    case 4:
                        game.effectY=96;
                        // The heal is 15% per skillLevels[9] of the unshielded maximum. At level 2
                        // that maximum is 84, so skill level 2 heals 84*30/100 = 25, capped at the
                        // current maxVigor.
                        GameCanvas.vigor+=(GameCanvas.level*GameCanvas.level+10*GameCanvas.level+60)*15*game.skillLevels[9]/100;
                        if (GameCanvas.vigor>GameCanvas.maxVigor)GameCanvas.vigor=GameCanvas.maxVigor;
                        game.battlers[0].hp=GameCanvas.vigor;
                        game.repaint();
                        break;
                    case 5:
                        GameCanvas.overlayImage = null;
                        game.battlePhase = 4;
                        game.repaint();
                        game.stopSkillTask();
                        break;
                }
                step++;
                break;
            case 11://restore qi
                switch (step) {
                    case 1:
                        GameCanvas.overlayImage = GameCanvas.effectImages[4];
                        game.effectX = 16;
                        game.effectY = 112;
                        game.repaint();
                        break;
                    case 2:
                        game.effectY = 96;
                        game.repaint();
                        break;
                    case 3:
                        game.effectY = 112;
                        game.repaint();
                        break;
                    case 4:
                        game.effectY = 96;
                        // Restores 20% per skillLevels[10] of maxQi. With maxQi 50 and skill level
                        // 3 that is 30, capped at maxQi.
                        GameCanvas.qi += GameCanvas.maxQi * 20 * game.skillLevels[10] / 100;
                        if (GameCanvas.qi > GameCanvas.maxQi) {
                            GameCanvas.qi = GameCanvas.maxQi;
                        }
                        game.repaint();
                        break;
                    case 5:
                        GameCanvas.overlayImage = null;
                        game.battlePhase = 4;
                        game.repaint();
                        game.stopSkillTask();
                        break;
                }
                step++;
                break;
            case 13://loading prog bar
                step++;
                // loading is cleared when step reaches 12, on the eleventh tick. Later ticks keep
                // incrementing and repainting.
                if (step==12)game.loading = false;
                game.repaint();
                break;
            // Here phase is the attacker's own battlers index, 0 for the monk or 1–3 for an ally.
            // It hits the lowest-numbered living enemy.
            default://attack by the fighter in slot phase
                if (step==1){
                    for (int i=0;i<4;i++){
                        if (game.battlers[i+4]!=null){
                            // The attacker moves to 16 px left of its target.
                            game.battlers[phase].x=game.battlers[i+4].x-16;
                            game.battlers[phase].y=game.battlers[i+4].y;
                            game.battlers[phase].frame++;
                            if (phase==0){//if monk attacks
                                // The heal is lifestealPercent of the damage, limited to the
                                // enemy's remaining hp. Example: hp 30, attackPower 50 and
                                // lifestealPercent 10 heal 3.
                                if (game.battlers[i+4].hp<game.attackPower)GameCanvas.vigor+=game.battlers[i+4].hp*game.lifestealPercent/100;//heal vigor by hp
                                else GameCanvas.vigor+=game.attackPower*game.lifestealPercent/100;//max heal is the damage
                                if (GameCanvas.vigor>GameCanvas.maxVigor)GameCanvas.vigor=GameCanvas.maxVigor;
                                game.battlers[0].hp=GameCanvas.vigor;//update in-battle player hp
                            }
                            // Damage is the battler's attack field, which for the monk is kept
                            // equal to attackPower.
                            game.battlers[i+4].hp-=game.battlers[phase].attack;//enemy hurts
                            if (game.battlers[i+4].hp< 0)game.battlers[i+4].hp=0;
                            game.repaint();
                            slot=i;
                            break;
                        }
                    }
                }else if(step==2){
                    game.battlers[slot+4].x+=5;
                    GameCanvas.playTone(1047, 100);
                    game.repaint();
                }else if(step==3){
                    GameCanvas.playTone(1175, 100);
                    game.battlers[slot+4].x-=5;
                    game.battlers[phase].x = 16;
                    // Home y for each slot: monk 96, ally 1 at 80, ally 2 at 32, ally 3 at 0.
                    game.battlers[phase].y = 96 - 32 * phase + (phase == 1? 16 : 0);
                    game.battlers[phase].frame--;
                    if (game.battlers[slot+4].hp==0){//dead minion
                        game.dialogLine+=100*game.battlers[slot+4].level*game.battlers[slot+4].level/GameCanvas.level;
                        game.goldEarned+=4*game.battlers[slot+4].level*game.battlers[slot+4].level;//award gold
                        game.battlers[slot+4] = null;//lose minion
                    }
                    game.repaint();
                }else{
                    // The turn moves down from 2 to 1 to 0. After the monk it becomes -1 and wraps
                    // to 4, handing the turn to the enemies.
                    game.battlePhase--;
                    if (game.battlePhase<0){//all's fought
                        game.battlePhase=4;
                    }
                    game.repaint();
                    game.stopSkillTask();
                }
                step++;
                break;
        }
    }
}
