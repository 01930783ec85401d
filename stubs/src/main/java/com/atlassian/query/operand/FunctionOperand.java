// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.operand;

import java.util.List;
import java.util.stream.Collectors;

public class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = List.copyOf(args);
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    public String getDisplayString() {
        return name + args.stream().map(SingleValueOperand::quote).collect(Collectors.joining(", ", "(", ")"));
    }
}
