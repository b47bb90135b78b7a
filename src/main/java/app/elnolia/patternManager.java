/*
 * Keeps a list of patterns in a growable array in insertion order. Alongside the list it tracks a
 * cursor for walking it, a chosen actual pattern and the most recently added pattern. setPattern
 * adds a pattern or renames one by ID; goFirst and getNext step through the list; setActualPattern
 * picks one by ID for getActualPattern. The list, the capacity and both indexes go through a
 * Parcel, but the last-added pattern does not and comes back null.
 */
package app.elnolia;

import android.os.Parcel;
import android.os.Parcelable;

public class patternManager implements Parcelable {

    /**
     * lastAPattern is set only when setPattern appends a new entry, and is cleared on every other
     * setPattern call.
     */
    private patternClass patterns [], lastAPattern;
    private int numbers, maxnumbers, current, actual;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numbers);
        dest.writeInt(maxnumbers);
        dest.writeInt(current);
        dest.writeInt(actual);
        // Writes a 1 flag then ID and name for each filled slot, and a 0 flag for each empty one;
        // the Parcel constructor reads the same layout.
        for (int i=0;i<maxnumbers;i++)
        {
            if(patterns[i]!=null)
            {
                dest.writeInt(1);
                dest.writeLong(patterns[i].getID());
                dest.writeString(patterns[i].getName());
            }
            else dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<patternManager> CREATOR
            = new Parcelable.Creator<patternManager>() {
        @Override
        public patternManager createFromParcel(Parcel in) {
            return new patternManager(in);
        }

        @Override
        public patternManager[] newArray(int size) {
            return new patternManager[size];
        }
    };

    private patternManager(Parcel in) {
        lastAPattern = null;
        numbers = in.readInt();
        maxnumbers = in.readInt();
        current = in.readInt();
        actual = in.readInt();
        patterns = new patternClass[maxnumbers];
        for (int i=0;i<maxnumbers;i++)
        {
            if(in.readInt()!=0)
            {
                long id = in.readLong();
                String name = in.readString();
                patterns[i] = new patternClass(id, name);
            }
            else patterns[i]=null;
        }
    }


    public patternManager() {
        numbers = 0;
        maxnumbers = 10;
        current = 0;
        actual = -1;
        patterns = new patternClass[maxnumbers];
        for(int i = 0; i < maxnumbers; i++)
            patterns[i] = null;
        lastAPattern = null;
    }

    /**
     * Returns 0 when a new pattern was appended, and -1 both for null input and for an existing
     * ID, whose name is then updated in place. getLastAddedPattern is null after either -1 case.
     */
    public int setPattern(patternClass pattern) {
        int k;
        patternClass [] ords;

        lastAPattern = null;
        if(pattern != null){
            for(k = 0; k < numbers; k++)
                if(patterns[k].getID() == pattern.getID()) {
                    patterns[k].setName(pattern.getName());
                    return -1;
                }
            lastAPattern = pattern;
            numbers++;
            if(numbers >= maxnumbers) {
                // Capacity grows in steps of ten until it exceeds numbers; with 10 slots and a
                // tenth pattern, numbers becomes 10, capacity becomes 20, and the new pattern goes
                // to index 9.
                while(numbers >= maxnumbers)
                    maxnumbers = maxnumbers + 10;
                ords = new patternClass[maxnumbers];
                // Only the first numbers-1 entries are old ones; the new pattern is placed at
                // index numbers-1 right after.
                for(k = 0; k < numbers - 1; k++)
                    ords[k] = patterns[k];
                for(k = numbers; k < maxnumbers; k++)
                    ords[k] = null;
                patterns = ords;
            }
            patterns[numbers-1] = pattern;
            return 0;
        }
        return -1;
    }

    /**
     * Returns the pattern at the cursor and moves the cursor on, or returns null once all numbers
     * patterns have been read; goFirst starts the walk over.
     */
    public patternClass getNext() {
        patternClass cls;

        if(current >= numbers)
            return null;

        cls = patterns[current];
        current++;

        return cls;
    }

    public int getNumbers(){
        return numbers;
    }

    public void goFirst() {
        current = 0;
    }

    /**
     * Clears the slots and resets numbers, current and actual, as a new manager has them.
     */
    public void clearPatterns() {
        for(int i=0;i < maxnumbers; i++)
            patterns[i] = null;
        numbers = 0;
        current = 0;
        actual = -1;
    }

    /**
     * With no patterns the call does nothing and actual keeps its value; otherwise actual becomes
     * the index of the first matching ID, or -1 if none matches.
     */
    public void setActualPattern(long id) {
        int i;

        if(numbers > 0) {
            actual = -1;
            for(i=0;i < numbers; i++)
                if(patterns[i].getID() == id) {
                    actual = i;
                    break;
                }
        }
    }

    public patternClass getActualPattern() {
        // Returns null when no pattern is chosen (actual is -1) or when the index is at or past
        // numbers.
        if(actual >= 0 && actual < numbers)
            return patterns[actual];
        return null;
    }

    public patternClass getLastAddedPattern() {
        return lastAPattern;
    }
}
