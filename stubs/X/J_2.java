// Stand-in for media3's Player.Listener: the callbacks a ListenerSet event calls.
package X;

import java.util.List;

public interface J_2 {
    void B(B_2 mediaMetadata);

    void h(e_2 value);

    void g(Z.c_2 cueGroup);

    void C(D_2 value);

    void p(List<?> values);
}
