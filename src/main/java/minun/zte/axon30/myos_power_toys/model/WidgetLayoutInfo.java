/*
 * Holds a widget's layout: grid rows and columns, cell width and height in whatever units the
 * caller passes, corner radius and display density. The fields are package-private and not final,
 * so other classes in this package can change them after construction.
 */
package minun.zte.axon30.myos_power_toys.model;

public class WidgetLayoutInfo {
    public static final float WIDGET_RADIUS = 16f;
    public WidgetLayoutInfo(int rows, int columns, int cellX, int cellY, float radius, float density) {
        this.rows = rows;
        this.columns = columns;
        this.radius = radius;
        this.density = density;
        // The cellX and cellY arguments are stored as the cell width and height.
        this.cellWidth = cellX;
        this.cellHeight = cellY;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public float getRadius() {
        return radius;
    }

    public float getDensity() {
        return density;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    int rows, columns, cellWidth, cellHeight;
    float radius, density;

}
