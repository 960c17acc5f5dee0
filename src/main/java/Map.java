/**
 * Route search on a grid of cells: a cell whose grid value is 100 is open, the start and the
 * target are always allowed, and a step goes to one of the four side neighbours. The grid is left
 * unchanged.
 */
public final class Map {

    /**
     * The last route found, as cell indices (row * width + column) from the start to the target,
     * both included; the start alone when there is no route.
     */
    public static int[] tiles;

    private static final int[] stepX = {0, 1, 0, -1};
    private static final int[] stepY = {-1, 0, 1, 0};

    /**
     * Breadth-first search, so the route found is a shortest one.
     */
    public static void findPath(int start, int target, byte[] grid, int width, int height) {
        // -1 marks a cell not reached yet. The start points to itself, so the walk back from the
        // target stops there.
        int[] cameFrom = new int[width * height];
        for (int i = 0; i < cameFrom.length; i++) {
            cameFrom[i] = -1;
        }
        int[] queue = new int[width * height];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        cameFrom[start] = start;

        // The search stops as soon as the target is reached. A cell is marked before it is queued,
        // so it is queued at most once and the queue never holds more than width * height cells.
        while (head < tail && cameFrom[target] == -1) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                // Index to column and row; with width 7, cell 19 is column 5, row 2.
                int x = cell % width + stepX[d];
                int y = cell / width + stepY[d];
                if (x < 0 || y < 0 || x >= width || y >= height) {
                    continue;
                }
                int next = y * width + x;
                // The target is taken whatever its grid value, so a route may end on a cell that
                // is not open.
                if (cameFrom[next] == -1 && (grid[next] == 100 || next == target)) {
                    cameFrom[next] = cell;
                    queue[tail++] = next;
                }
            }
        }

        if (cameFrom[target] == -1) {
            tiles = new int[]{start};
            return;
        }
        int length = 1;
        // Counts the cells back to the start; a route of 7 steps gives length 8.
        for (int cell = target; cell != start; cell = cameFrom[cell]) {
            length++;
        }
        tiles = new int[length];
        for (int cell = target, i = length - 1; i >= 0; cell = cameFrom[cell], i--) {
            tiles[i] = cell;
        }
    }
}
