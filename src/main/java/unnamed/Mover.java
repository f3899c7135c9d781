package unnamed;

/**
 * Something lying on the board: an egg dropped by its carrier (kind 0) or a bonus.
 */
public final class Mover {
    public final byte kind;
    private final Board board;

    public Mover(byte kind, Board board) {
        this.kind = kind;
        this.board = board;
    }

    public final void start(int pixelX, int pixelY, int gridX, int gridY) {
    }
}
