// Core replacement: the stages a handler runs at: PROTECT may cancel, OBSERVE sees only what happened.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

public enum EventStage { PROTECT, OBSERVE }
