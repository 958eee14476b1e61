package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectType;

//----------------------------------------------------------------------------
// This registry holds the handlers for each object type.
//----------------------------------------------------------------------------
public class HandlerRegistry
{
    //------------------------------------------------------------------------
    // The unique instance of this registry.
    //------------------------------------------------------------------------
    private static HandlerRegistry instance;

    //------------------------------------------------------------------------
    // Cached handlers for each item type.
    //------------------------------------------------------------------------
    ObjectSyncHandler contactHandler;
    /**
     * getHandler() never creates the task or note handlers, so these stay null.
     */
    ObjectSyncHandler appointmentHandler;
    ObjectSyncHandler taskHandler;
    ObjectSyncHandler noteHandler;

    //========================================================================
    // Create the registry structures.
    //========================================================================
    HandlerRegistry()
    {
        contactHandler = null;
        appointmentHandler = null;
        taskHandler = null;
        noteHandler = null;
    }
    
    //========================================================================
    // Get the registry instance.
    //========================================================================
    public final static synchronized HandlerRegistry getInstance()
    {
        // Lazy singleton. The synchronized method ensures only one registry is ever created.
        if(instance == null)
            instance = new HandlerRegistry();

        return(instance);
    }

    //========================================================================
    // Get the handler for the given object type.
    //========================================================================
    synchronized ObjectSyncHandler getHandler(ObjectType objectType)
    {
        ObjectSyncHandler handler;
        
        // Each handler is created on first request and then reused for every later call with the
        // same type.
        if(objectType == ObjectType.CONTACT_OBJECT_TYPE)
        {
            if(contactHandler == null)
                contactHandler = new ContactSyncHandler();
            
            handler = contactHandler;
        }
        else if(objectType == ObjectType.APPOINTMENT_OBJECT_TYPE)
        {
            if(appointmentHandler == null)
                appointmentHandler = new AppointmentSyncHandler();
            
            handler = appointmentHandler;
        }
        else
        {
            // Any other type throws IllegalArgumentException, TASK_OBJECT_TYPE included.
            throw(new IllegalArgumentException("Could not get object handler associated to object type = " + objectType));
        }
        
        return(handler);
    }
    
    //========================================================================
    // Tell if the specified object type is supported for sync.
    //========================================================================
    boolean supportsType(ObjectType objectType)
    {
        if(objectType == ObjectType.CONTACT_OBJECT_TYPE)
            return(true);
        
        // Appointments are reported as supported except on the sdk emulator product, though
        // getHandler() creates their handler regardless.
        if(objectType == ObjectType.APPOINTMENT_OBJECT_TYPE && AndroidHelper.isSdkProductLegacy())
            return(true);

        // Tasks are unsupported, and so is every type not listed.
        if(objectType == ObjectType.TASK_OBJECT_TYPE)
            return(false);
        
        return(false);
    }
}
