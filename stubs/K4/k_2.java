// Stand-in for a Flutter Firebase plugin's pigeon Result: c() void success, d(value) success with a
// value, b(exception) error.
package K4;

public interface k_2 {
    void c();

    void b(Exception exception);

    void d(Object value);
}
