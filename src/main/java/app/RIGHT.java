/*
 * Defines operator rights, each with a bit in the stored rights mask and a set of rights it
 * implies. get expands a mask into a set of rights, getMask turns one right back into its full
 * mask, and compress removes rights already implied by others before storing.
 */
package app;

import java.util.EnumSet;

/**
 * EnumSet.range(MANAGER, VIEW) in get covers every constant only while MANAGER is declared first
 * and VIEW last.
 */
public enum RIGHT {     // decreasing order
    MANAGER( 0x00010000 ),     // includes all other rights
    PROG(  0x00001000 ),
    ENROL(      0x00000800 ),
    UNLOCK(     0x00000400 ),
    EVENT(      0x00000200 ),
    VIEW(       0x00000100 ),

    ;

    int bit;

    /**
     * Implication goes one level only, so a right listed here adds no further rights of its own.
     */
    EnumSet<RIGHT> getInheritedRights() {
        switch( this ) {
            case EVENT: return EnumSet.of( VIEW);
            case UNLOCK: return EnumSet.of( VIEW);
            case ENROL: return EnumSet.of( VIEW);
            case PROG: return EnumSet.of( VIEW, UNLOCK);
            case MANAGER: return EnumSet.complementOf( EnumSet.of(MANAGER) ); // all except MANAGER
            default : return EnumSet.noneOf( RIGHT.class);
        }
    }
    RIGHT(int   bit)       { this.bit = bit; }
    @Override public String toString() { return "RIGHT."+name(); }
    public static EnumSet<RIGHT> get( long maskEntity ) {
        EnumSet<RIGHT> es = EnumSet.noneOf( RIGHT.class );
        for( RIGHT r : EnumSet.range( RIGHT.MANAGER, RIGHT.VIEW ) ) {     // all RIGHT from MANAGER to VIEW decreasing order
            // Each set bit adds its right and the rights it implies. For example, mask 0x1000
            // gives PROG, UNLOCK and VIEW, and 0x10000 gives every right.
            if( ( maskEntity & r.bit ) == r.bit ) {
                es.add(r);
                es.addAll( r.getInheritedRights() );
            }
        }
        return es;
    }

    public int getMask() {
        // For PROG the mask is 0x1000 | 0x400 | 0x100 = 0x1500.
        int dwMask = bit;
        for( RIGHT r :  getInheritedRights() ) {
            dwMask |= r.bit;
        }
        return dwMask;
    }
    /**
     @param rights the user Rigths
     @return the compressed rights
     
     Avoid storing rigths which are implicitly included in other rights
    */
    public static EnumSet<RIGHT> compress( EnumSet<RIGHT> rights ) {
        // MANAGER implies all the others, so it alone stands for the set.
        if( rights.contains(MANAGER) ) return EnumSet.of(MANAGER);
        EnumSet<RIGHT> compressedRights = EnumSet.noneOf( RIGHT.class );

next:
        for( RIGHT r1 : rights ) { // to be in grouped rigth, a right must not be implicitly contained in other rights
            for( RIGHT r2 : rights ) {
                if( r2 == r1 ) continue; // not itself
                // For example, {PROG, UNLOCK, VIEW} compresses to {PROG}, while {ENROL, EVENT,
                // VIEW} keeps ENROL and EVENT.
                if( r2.getInheritedRights().contains(r1) ) { continue next; }
            }
            compressedRights.add( r1 );
        }
        return compressedRights;
    }
}
