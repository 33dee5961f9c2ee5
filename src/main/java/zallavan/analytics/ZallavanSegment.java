package zallavan.analytics;

/**
 * Holds a pair of long values.
 */
class ZallavanSegment {

    public long first;
    public long second;


    ////////// constructor //////////

    /**
     * Constructor for empty segment.
     */
    ZallavanSegment() {
        first = 0;
        second = 0;
    }


    /**
     * Constructor for segment.
     *
     * @param s - the first value of the segment
     * @param e - the second value of the segment
     */
    ZallavanSegment(long s, long e) {
        first = s;
        second = e;
    }

}
