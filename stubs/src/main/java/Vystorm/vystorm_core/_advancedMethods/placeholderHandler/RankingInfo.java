// Core replacement: a ranking's label and description (texts or lang refs).
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public record RankingInfo(String label, String description) {
    public static RankingInfo of(String label, String description) { return new RankingInfo(label, description); }
}
