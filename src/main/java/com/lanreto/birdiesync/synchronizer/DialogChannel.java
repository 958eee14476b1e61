package com.lanreto.birdiesync.synchronizer;

/**
 * DialogManager tracks shown dialogs per channel; Default skips the dismissAll step.
 */
enum DialogChannel 
{
    /** General notification */
    Default,
    
    /** Connection error */
    Connection
}
