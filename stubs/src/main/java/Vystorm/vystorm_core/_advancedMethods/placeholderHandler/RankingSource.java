// Core replacement: where a ranking's top rows come from.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface RankingSource {
    /** One ranked entry. */
    record Row(UUID id, String name, double value) {}

    /** The best n rows, best first. */
    List<Row> top(int n);
}
