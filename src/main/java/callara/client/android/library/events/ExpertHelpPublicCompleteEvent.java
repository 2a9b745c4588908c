/*
 * Carries the expert-help post that was just published. The constructor keeps the passed bean
 * reference in one public field.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.ExpertHelpBean;

/**
 * An expert-help post was published.
 */
public class ExpertHelpPublicCompleteEvent {

    public ExpertHelpBean expertHelpBean;

    public ExpertHelpPublicCompleteEvent(ExpertHelpBean expertHelpBean) {
        this.expertHelpBean = expertHelpBean;
    }
}
