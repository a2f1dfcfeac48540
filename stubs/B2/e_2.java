// Stand-in for Google Play services' OnSuccessListener.
package B2;

public interface e_2 {
    void c(Object result);
}
