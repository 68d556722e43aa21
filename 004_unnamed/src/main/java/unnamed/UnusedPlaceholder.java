package unnamed;

// Empty class without any members.
class UnusedPlaceholder {}
