/*
 * Small thread helpers; sleep ignores interruption and simply returns early.
 */
package utils;

public class Core {
    public static void sleep(int tempo){
        try{
            Thread.sleep(tempo);
        }
        catch(InterruptedException e){}
    }
    
    public static void checkKill(){
    }
}
