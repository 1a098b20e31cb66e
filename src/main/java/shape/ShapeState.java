package shape;

public class ShapeState {
}
