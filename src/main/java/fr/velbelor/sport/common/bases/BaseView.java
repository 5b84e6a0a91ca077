package fr.velbelor.sport.common.bases;

/**
 * La classe {@link BaseView}.
 * Permet d'avoir une VUE à laquelle nous pouvons assigner un controller.
 * Désigné pour le MVC.
 */

public interface BaseView<T extends BaseController> {
    /**
     * Assigns the controller that drives this view. T ties each view to one controller type.
     */
    void setController(T controller);
}
