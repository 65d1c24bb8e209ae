package g4;

import java.util.ArrayList;
import java.util.List;

/** Holds a list made with the given capacity. */
public final class y_2 {

    public final List c;

    public y_2(int capacity) {
        c = new ArrayList(capacity);
    }
}
