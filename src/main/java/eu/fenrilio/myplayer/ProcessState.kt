package eu.fenrilio.myplayer

/**
 * État lié au processus (en mémoire, donc perdu quand le processus se termine,
 * conservé si l'Activity est recréée — ex. rotation d'écran).
 * Sert de garde « l'auto-lancement ne s'exécute qu'une fois par processus ».
 */
object ProcessState {
    /**
     * Volatile, so a write on one thread is seen by the others.
     */
    @Volatile var autoplayDone = false
}
