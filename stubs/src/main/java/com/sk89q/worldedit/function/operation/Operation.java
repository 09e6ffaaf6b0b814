// Stand-in for WorldEdit's com.sk89q.worldedit.function.operation.Operation: resume does the
// work and hands back the next operation, or null when done.
package com.sk89q.worldedit.function.operation;

public interface Operation {

    Operation resume();
}
