// Stand-in for the Flutter embedding's MessageCodec (the BinaryMessenger stand-in carries no codec,
// so it has no members).
package F4;

public interface n_2 {
}
