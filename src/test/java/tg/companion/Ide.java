/*
 * Drives a command from a test. run installs a repeating UI timer, puts the selection into a
 * handler-service context snapshot and executes the command. The timer fires inside whatever modal
 * event loop is running, finds each newly visible shell, and either hands a wizard to the action
 * or records and closes a message dialog. The static helpers find controls in the wizard's shell
 * tree by their text and act on them as a user would.
 */
package tg.companion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Runs a plug-in command from its id with an element as the active menu selection, as a right-click in the Package Explorer does, and
 * works the dialogs it opens: the wizard is handed to the test's action, and each message dialog is recorded and dismissed.
 */
public final class Ide {
    /** "title: message" of each message dialog seen, in order. */
    public final List<String> messages = new ArrayList<>();
    /** The page's error message when the wizard was left open after the action, else null. */
    public String wizardError;
    /**
     * Set once a wizard dialog has been seen, whether or not Finish was pressed.
     */
    public boolean wizardOpened;

    public static Ide run(final String commandId, final Object selected, final Consumer<WizardDialog> action) throws Exception {
        final Ide ide = new Ide();
        final Display display = Display.getCurrent();
        final Set<Shell> handled = new HashSet<>();
        // A one-element array, so the anonymous timer sees the flag flipped in the finally block.
        final boolean[] done = { false };
        // Shells that are neither wizards nor message dialogs are closed only after this 60-second
        // deadline.
        final long deadline = System.currentTimeMillis() + 60_000;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                if (done[0]) {
                    return;
                }
                // Rescheduled before the shells are handled, so the timer keeps firing inside
                // nested event loops the action starts, such as a message dialog opened by Finish.
                display.timerExec(100, this);
                for (final Shell shell : display.getShells()) {
                    // Each visible shell is handled once; handled.add returns false for a shell
                    // seen before.
                    if (!shell.isVisible() || !handled.add(shell)) {
                        continue;
                    }
                    if (shell.getData() instanceof final WizardDialog wizard) {
                        ide.wizardOpened = true;
                        action.accept(wizard);
                        // A null shell means Finish closed the wizard. Otherwise the page's error
                        // is kept and the wizard is closed so the command can return.
                        if (wizard.getShell() != null) {
                            ide.wizardError = wizard.getCurrentPage().getErrorMessage();
                            wizard.close();
                        }
                    } else if (shell.getData() instanceof final MessageDialog dialog) {
                        ide.messages.add(shell.getText() + ": " + labels(shell));
                        dialog.close();
                    } else if (System.currentTimeMillis() > deadline) {
                        shell.close();
                    } else {
                        // An unknown shell is forgotten, so it is looked at again on each tick
                        // until the deadline.
                        handled.remove(shell);
                    }
                }
            }
        });
        try {
            final IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
            final ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
            final IEvaluationContext context = handlers.createContextSnapshot(true);
            // HandlerUtil.getActiveMenuSelection in the handlers reads this variable.
            context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, new StructuredSelection(selected));
            handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(commandId), null), null, context);
        } finally {
            done[0] = true;
            // Closes, without saving, any editors the command left open before the next run.
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
        }
        return ide;
    }

    /** Sets the type name on the wizard's page. */
    public static void typeName(final WizardDialog wizard, final String name) {
        ((NewTypeWizardPage) wizard.getCurrentPage()).setTypeName(name, true);
    }

    /** Presses Finish if it is enabled; returns whether it was. */
    public static boolean finish(final WizardDialog wizard) {
        final Button button = button(wizard, "&Finish");
        if (!button.isEnabled()) {
            return false;
        }
        // A Selection event stands in for a click and runs the same listeners.
        button.notifyListeners(SWT.Selection, new Event());
        return true;
    }

    /** The first button with this text. */
    static Button button(final WizardDialog wizard, final String text) {
        return (Button) find(wizard.getShell(), control -> control instanceof final Button button && text.equals(button.getText()));
    }

    /** Types into the text field that follows the label. */
    public static void enter(final WizardDialog wizard, final String label, final String text) {
        final Label found = (Label) find(wizard.getShell(), control -> control instanceof final Label candidate && label.equals(candidate.getText()));
        final Control[] siblings = found.getParent().getChildren();
        for (int i = 0; i < siblings.length; i++) {
            // The text field is taken to be the control right after the label among its parent's
            // children.
            if (siblings[i] == found) {
                ((Text) siblings[i + 1]).setText(text);
            }
        }
    }

    /**
     * Searches depth-first, parent before children, and returns the first match or null.
     */
    private static Control find(final Control control, final Predicate<Control> test) {
        if (test.test(control)) {
            return control;
        }
        if (control instanceof final Composite composite) {
            for (final Control child : composite.getChildren()) {
                final Control found = find(child, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Concatenates the texts of all labels under the control in tree order, with no separator.
     */
    private static String labels(final Control control) {
        if (control instanceof final Label label) {
            return label.getText();
        }
        final StringBuilder text = new StringBuilder();
        if (control instanceof final Composite composite) {
            for (final Control child : composite.getChildren()) {
                text.append(labels(child));
            }
        }
        return text.toString();
    }
}
