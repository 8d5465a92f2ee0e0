/*
 * A workflow action that carries an interpreter, a script path and an argument string. Its
 * accessors are written out by hand, so that every setter, the inherited setId and setIndex
 * included, returns RunShellScriptActionDto and a chain keeps the concrete type.
 */
package com.company.product.api.services.util.expert.automation.action.shell.dto;

import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;

/**
 * Runs a script with the given interpreter and arguments.
 */
public class RunShellScriptActionDto extends AutomationWorkflowActionDto {

    public enum SCRIPT_INTERPRETER {
        NONE,
        BASH,
        SH,
        CMD,
        POWERSHELL
    }

    private SCRIPT_INTERPRETER scriptInterpreter;
    private String path;
    private String arguments;

    /**
     * Passes a fixed name to the base class, so getType always returns "RunShellScriptAction" for
     * this action.
     */
    public RunShellScriptActionDto() {
        super("RunShellScriptAction");
    }

    /**
     * A covariant override that returns this class, so setId can be followed by setPath without a
     * cast.
     */
    @Override
    public RunShellScriptActionDto setId(Long id) {
        super.setId(id);
        return this;
    }

    @Override
    public RunShellScriptActionDto setIndex(Integer index) {
        super.setIndex(index);
        return this;
    }

    public SCRIPT_INTERPRETER getScriptInterpreter() {
        return scriptInterpreter;
    }

    public RunShellScriptActionDto setScriptInterpreter(SCRIPT_INTERPRETER scriptInterpreter) {
        this.scriptInterpreter = scriptInterpreter;
        return this;
    }

    public String getPath() {
        return path;
    }

    public RunShellScriptActionDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getArguments() {
        return arguments;
    }

    public RunShellScriptActionDto setArguments(String arguments) {
        this.arguments = arguments;
        return this;
    }
}
