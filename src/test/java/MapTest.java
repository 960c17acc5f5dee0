/*
 * These tests check Map.findPath, which takes a start cell, a target cell, a row-major byte grid
 * and its width and height, and leaves its route in the static Map.tiles array. Each test builds a
 * small grid and checks the route's ends, length and steps, or checks the one-cell result when no
 * route exists.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MapTest {

    /**
     * In these grids, O marks cells a route may cross and X marks blocked ones.
     */
    private static final byte O = 100, X = 1;

    /** 5x4 grid: a wall down column 2 with its only gap at the bottom row. */
    private static byte[] walled() {
        return new byte[]{
                O, O, X, O, O,
                O, O, X, O, O,
                O, O, X, O, O,
                O, O, O, O, O};
    }

    @Test
    public void routeIsAShortestChainOfSideStepsOverOpenCellsAroundTheWall() {
        byte[] grid = walled();
        Map.findPath(0, 4, grid, 5, 4);
        int[] route = Map.tiles;
        assertEquals(0, route[0]);
        assertEquals(4, route[route.length - 1]);
        // From 0 down column 0 to 15 is 3 steps, across to 19 is 4 and up to 4 is 3, so the route
        // holds 1+3+4+3 = 11 cells.
        assertEquals("3 down, 4 across, 3 up", 11, route.length);
        for (int i = 1; i < route.length; i++) {
            int step = Math.abs(route[i] - route[i - 1]);
            // Integer division by the width 5 gives the row. A step of 1 must stay in one row and
            // a step of 5 changes rows, so a jump such as 4 to 5 fails this check.
            assertEquals(true, step == 1 && route[i] / 5 == route[i - 1] / 5 || step == 5);
            assertEquals(O, grid[route[i]]);
        }
        assertArrayEquals("the grid is left as it was", walled(), grid);
    }

    @Test
    public void startAndTargetAreAllowedWhateverTheirCells() {
        byte[] grid = {X, O, O, O, X, 2};
        Map.findPath(0, 5, grid, 3, 2);
        assertArrayEquals(new int[]{0, 1, 2, 5}, Map.tiles);
    }

    @Test
    public void withNoRouteTheStartStandsAlone() {
        byte[] grid = walled();
        // Cell 17 is row 3, column 2, the wall's only gap, so closing it cuts the left side from
        // the right.
        grid[17] = X;
        Map.findPath(0, 4, grid, 5, 4);
        assertArrayEquals(new int[]{0}, Map.tiles);
    }
}
