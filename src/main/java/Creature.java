//battle participant: the monk, allies and enemies
public class Creature {
    int hp,level,attack,x,y,frame;

    public Creature(int lvl){
        level=lvl;
        // Level 2 gives hp 10+14*4 = 66 and attack 2+2*4 = 10.
        hp = 10 + 14 * lvl * lvl;
        attack=2 + 2 * lvl * lvl;
    } 
    
    public Creature(int health,int strength){
        hp = health;
        attack=strength;
        // This constructor leaves x, y and frame at 0.
        level=11;
    }

    public Creature(int posX,int posY,int health){
        x=posX;
        y=posY;
        hp=health;
    }
    
}
