/*
 * Holds view ids as public static ints in an abstract holder class. The fields are not final, so
 * they are not compile-time constants. Java reads each one from the class at the time of use, and
 * any code can reassign one, with every later reader seeing the new value. They also cannot serve
 * as switch case labels.
 */
package app.res;

public abstract class ViewIds {

    /**
     * Declaration order does not follow numeric order, and blank lines only group the fields, so
     * look an id up by name, not by position.
     */
    public static int ViewIdA = 2131361810;
    public static int ViewIdB = 2131361811;
    public static int ViewIdUpperA = 2131361836;
    public static int ViewIdUpperB = 2131361837;
    public static int ViewIdUpperC = 2131361838;
    public static int ViewIdUpperD = 2131361839;
    public static int ViewIdUpperE = 2131361840;
    public static int ViewIdUpperF = 2131361841;
    public static int ViewIdG = 2131361816;

    public static int ViewIdUpperG = 2131361842;
    public static int ViewIdUpperH = 2131362925;
    public static int ViewIdUpperI = 2131362926;
    public static int ViewIdUpperJ = 2131362927;
    public static int ViewIdUpperK = 2131362928;
    public static int ViewIdUpperL = 2131362929;
    public static int ViewIdUpperM = 2131362930;
    public static int ViewIdUpperN = 2131362931;
    public static int ViewIdC = 2131361812;
    public static int ViewIdD = 2131361813;
    public static int ViewIdE = 2131361814;
    public static int ViewIdF = 2131361815;
    public static int ViewIdW = 2131361832;
    public static int ViewIdX = 2131361833;
    public static int ViewIdY = 2131361834;
    public static int ViewIdZ = 2131361835;

    public static int ViewIdP = 2131361825;
    public static int ViewIdQ = 2131361826;
    public static int ViewIdR = 2131361827;
    public static int ViewIdH = 2131361817;
    public static int ViewIdI = 2131361818;
    public static int ViewIdJ = 2131361819;
    public static int ViewIdK = 2131361820;
    public static int ViewIdL = 2131361821;


    public static int ViewIdUpperO = 2131362932;
    public static int ViewIdUpperP = 2131362933;
    public static int ViewIdM = 2131361822;
    public static int ViewIdN = 2131361823;
    public static int ViewIdO = 2131361824;
    public static int ViewIdS = 2131361828;
    public static int ViewIdT = 2131361829;
    public static int ViewIdU = 2131361830;


    public static int ViewIdV = 2131361831;
    public static int ViewIdUpperQ = 2131362935;
    public static int ViewIdUpperR = 2131362936;
    public static int ViewIdUpperS = 2131362937;

}
