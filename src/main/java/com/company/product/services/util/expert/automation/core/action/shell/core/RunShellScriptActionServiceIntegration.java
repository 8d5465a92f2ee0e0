/*
 * Runs stored shell-script workflow actions as external processes through Apache Commons Exec, and
 * saves edits to those actions. Both test and run go through runAction. runAction turns the stored
 * interpreter into an executable plus an optional prefix argument and resolves parameter tokens in
 * the argument string. It then joins prefix, path and arguments into one string and passes that to
 * executeScript. executeScript logs each stdout line as it arrives and buffers stderr. In every
 * case it logs the exit value and writes stderr to the dump alerter, and runAction wraps any
 * failure in ExpertAutomationServiceException.
 */
package com.company.product.services.util.expert.automation.core.action.shell.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.expert.automation.core.ExpertAutomationParameterResolver;
import com.company.product.services.util.expert.automation.core.ExpertAutomationServiceException;
import com.company.product.services.util.expert.automation.core.ExpertAutomationServiceIntegration;
import com.company.product.services.util.expert.automation.core.action.shell.core.model.RunShellScriptAction;
import com.company.product.services.util.expert.automation.core.call.ActionParameters;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RunShellScriptActionServiceIntegration implements ExpertAutomationServiceIntegration {

    @Autowired
    private ExpertAutomationParameterResolver parameterResolver;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;


    /**
     * Logged as the exit value when execution never produced one, for example when the process
     * could not start and a plain IOException was thrown rather than an ExecuteException.
     */
    private static final int NO_EXIT_VALUE = -999;


    @Override
    public Class<? extends AutomationWorkflowAction> getModelClass () {
        return RunShellScriptAction.class;
    }

    @Override
    public List<? extends AutomationWorkflowAction> getActions (final AutomationWorkflow workflow) {
        // Returns every script action whose workflow attribute equals the given workflow.
        return this.gr.getMultipleByAttribute(RunShellScriptAction.class, null, RunShellScriptAction.WORKFLOW_FIELD, workflow);
    }

    @Override
    public void save (final AutomationWorkflow workflow, final AutomationWorkflowAction dto) {
        // A null id marks an action that was never persisted. Otherwise the stored entity is
        // loaded and its fields are overwritten, so the caller's object itself is never saved.
        final var isNew = dto.getId() == null;
        final RunShellScriptAction action = isNew? new RunShellScriptAction(): this.gr.get(RunShellScriptAction.class, dto.getId());
        // One timestamp feeds both updated and added, so a new action starts with identical
        // values.
        final var now = DatetimeUtils.getCurrentDatetime();
        // The casts assume dto is a RunShellScriptAction, and any other type throws
        // ClassCastException here. The workflow comes from the parameter, not from the dto.
        action
            .setWorkflow(workflow)
            .setIndex(dto.getIndex())
            .setScriptInterpreter(((RunShellScriptAction) dto).getScriptInterpreter())
            .setPath(((RunShellScriptAction) dto).getPath())
            .setArguments(((RunShellScriptAction) dto).getArguments())
            .setUpdated(now);
        // Added is set only on creation, so later edits keep the original creation time.
        if (isNew) {
            action
                .setAdded(now);
        }
        this.gr.save(action);
    }

    @Override
    public void test (final AutomationWorkflow workflow, final AutomationWorkflowAction action) throws ExpertAutomationServiceException {
        // Test mode still runs the script, with no parameters; testMode only reaches the parameter
        // resolver, which decides how tokens are treated.
        runAction(workflow, action, ActionParameters.EMPTY, true);
    }

    @Override
    public void run (final AutomationWorkflow workflow, final AutomationWorkflowAction action, final ActionParameters parameters) throws ExpertAutomationServiceException {
        runAction(workflow, action, parameters, false);
    }

    private void runAction (final AutomationWorkflow workflow, final AutomationWorkflowAction action, final ActionParameters parameters, final boolean testMode) throws ExpertAutomationServiceException {
        try {
            final RunShellScriptAction scriptAction = (RunShellScriptAction) action;
            // An unsupported interpreter throws here and ends up wrapped like any other failure.
            final String[] executableContext = resolveExecutable(scriptAction.getScriptInterpreter());
            final String path = scriptAction.getPath();
            final String arguments = replaceTokens(scriptAction.getArguments(), parameters, testMode);

            final String executable = executableContext[0];
            final String prefixArguments = executableContext[1];

            // Null or empty arguments leave a trailing space, for example path "/opt/a.sh" gives
            // "/opt/a.sh ". For CMD, the prefix is added in front, giving "/c /opt/a.bat x".
            var commandLine = path + " " + arguments;
            if (!prefixArguments.isEmpty()) {
                commandLine = prefixArguments + " " + commandLine;
            }

            this.alerter.l7info(Options.prefixedBy(workflow, action), "services.expert.automation.shell.script.run", new Object[] {executable, commandLine});

            executeScript(workflow, action, executable, commandLine);
        } catch (final Throwable t) {
            throw new ExpertAutomationServiceException(t);
        }
    }

    private void executeScript (final AutomationWorkflow workflow, final AutomationWorkflowAction action, final String executable, final String arguments) {
        final CommandLine cmdLine;
        // With NONE, the whole string is parsed, so its first token (the path) becomes the
        // program. Otherwise the interpreter is the program and the string is split into its
        // arguments: BASH with "/opt/a.sh x y" runs /bin/bash with the arguments /opt/a.sh, x and
        // y.
        if (executable.isEmpty()) {
            cmdLine = CommandLine.parse(arguments);
        } else {
            cmdLine = new CommandLine(executable)
                .addArguments(arguments);
        }


        // By default the executor treats a nonzero exit value as failure and throws
        // ExecuteException.
        final DefaultExecutor executor = new DefaultExecutor();
        // Stderr is held in memory in full and written out only after the process ends.
        final ByteArrayOutputStream errStream = new ByteArrayOutputStream();

        var exitValue = NO_EXIT_VALUE;

        final Options options = Options.prefixedBy(workflow, action);
        try {
            // Stdout is split into lines and each line is logged at once, so long scripts show
            // progress; the logLevel value is ignored.
            executor.setStreamHandler(new PumpStreamHandler(new LogOutputStream() {

                @Override
                protected void processLine (final String line, final int logLevel) {
                    RunShellScriptActionServiceIntegration.this.alerter.l7info(options, "services.expert.automation.shell.script.line", new Object[] {line});
                }
            }, errStream));

            this.alerter.l7info(options, "services.expert.automation.shell.script.run.parsed", new Object[] {cmdLine});

            // This call blocks until the process exits.
            exitValue = executor.execute(cmdLine);
        } catch (final IOException e) {
            this.alerter.error(e);
            // An ExecuteException carries the process's exit code, so the finally block logs the
            // real value instead of -999.
            if (e instanceof ExecuteException) {
                exitValue = ((ExecuteException) e).getExitValue();
            }
            // Rethrown unchecked so the method needs no throws clause; runAction wraps it again.
            throw new UncheckedIOException(e);
        } finally {
            this.alerter.l7info(options, "services.expert.automation.shell.script.done", new Object[] {exitValue});
            // Stderr bytes are decoded with the platform default charset.
            this.alerterDump.l7info(options, "services.expert.automation.shell.script.dump", new Object[] {errStream.toString(Charset.defaultCharset())});
        }
    }

    /**
     * Returns a two-element array of the executable and the prefix arguments. The prefix is empty
     * except for CMD, where "/c" makes cmd.exe run the command and then exit.
     */
    private String[] resolveExecutable (final RunShellScriptAction.SCRIPT_INTERPRETER scriptInterpreter) {
        String executable;
        String prefixArguments = "";
        switch (scriptInterpreter) {
            case NONE:
                executable = "";
                break;
            case BASH:
                executable = "/bin/bash";
                break;
            case SH:
                executable = "/bin/sh";
                break;
            case CMD:
                executable = "cmd.exe";
                prefixArguments = "/c";
                break;
            case POWERSHELL:
                executable = "powershell.exe";
                break;
            default:
                // Reached only by an enum constant without a case here; a null interpreter throws
                // NullPointerException at the switch instead.
                throw new FeatureNotSupportedException("script interpreter not supported: " + scriptInterpreter);
        }
        return new String[] {executable, prefixArguments};
    }

    /**
     * Null arguments yield "" without calling the resolver; any other string goes to the resolver
     * with the parameters and test flag.
     */
    private String replaceTokens (final String arguments, final ActionParameters parameters, final boolean testMode) {
        final String remaining;
        if (arguments == null) {
            remaining = "";
        } else {
            remaining = this.parameterResolver.resolve(arguments, parameters, testMode);
        }
        return remaining;
    }
}
