// Stand-in for Play Billing's UserChoiceDetails: its original JSON (r) and its products (s).
package B;

import java.util.ArrayList;

import org.json.JSONObject;

public class a_2 {
    public final JSONObject r;
    public final ArrayList<C1.x_2> s;

    public a_2(JSONObject r, ArrayList<C1.x_2> s) {
        this.r = r;
        this.s = s;
    }
}
