/*
 * Names the successive stages of a method's entry and exit hooks.
 */
package unnamed;

enum HookPhase {
    ENTER_PENDING, ENTER, EXIT_PENDING, EXIT, DONE
}
