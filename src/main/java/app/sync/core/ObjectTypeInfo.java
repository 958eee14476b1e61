package app.sync.core;

import com.lanreto.birdiesync.synchronizer.AndroidHelper;

import com.lanreto.birdiesync.synchronizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the information relative to the different synchronization object types,
 * like CONTACT_OBJECT_TYPE, APPOINTMENT_OBJECT_TYPE etc.
 * <p>
 * Each object type has a name, a description, a folder name, a plural name,
 * a menu label and a short name, all read from the string resources.
 */
public class ObjectTypeInfo
{
   /**
    * Counts of 0 and 1 give the folder name; 2 or more, and negative counts, give the name.
    */
   public static String getLabelFor(ObjectType objectType, long numberOfObjects)
   {
      // Folder name for zero or one object, name otherwise
      if (numberOfObjects == 0 || numberOfObjects == 1)
         return  getFolderNameOf(objectType);
      return getNameOf(objectType);
   }
   
   public static String getShortNameOf(ObjectType objectType)
   {
      return getInfo(objectType).getShortName();
   }
   
   public static String getNameOf(ObjectType objectType)
   {
      return getInfo(objectType).getName();
   }

   public static String getFolderNameOf(ObjectType objectType)
   {
      return getInfo(objectType).getFolderName();
   }

   /**
    * Before initialize, infoByType is null and this throws NullPointerException. For
    * NONE_OBJECT_TYPE it returns null, so the name getters above then throw.
    */
   static ObjectTypeInfo
   getInfo(ObjectType objectType)
   {
      return infoByType.get(objectType);
   }
   
   // Get the list of supported object types
   public
   static List<ObjectType>
   getObjectTypes()
   {
      // Returns the shared list itself, so a caller that changes it changes it for everyone. It is
      // null until initialize has run.
      return objectTypes;
   }
    
   /**
    * Builds a new list in objectTypes order, filtered by isSupported. It is empty for DEVICE_NONE,
    * DEVICE_WINDOWS and DEVICE_UNKNOWN.
    */
   public
   static List<ObjectType>
   getObjectTypesFor(DevicePlatform devicePlatform)
   {
      List<ObjectType>
      platformObjectTypes = new ArrayList<>();
      
      for (ObjectType objectType: objectTypes)
      {
         if (isSupported(devicePlatform, objectType))
         {
            platformObjectTypes.add(objectType);
         }
      }
      return platformObjectTypes;
   }
   
   /**
    * Must run before any lookup and only once AndroidHelper has a context, because every string is
    * read through it. Calling it again replaces both tables with freshly read strings.
    */
   public static void initialize()
   {
      // Fill list of supported object types
      objectTypes = new ArrayList<>();
      // The order added here is the order returned by getObjectTypes and getObjectTypesFor.
      objectTypes.add(ObjectType.CONTACT_OBJECT_TYPE);
      objectTypes.add(ObjectType.APPOINTMENT_OBJECT_TYPE);
      objectTypes.add(ObjectType.TASK_OBJECT_TYPE);
      objectTypes.add(ObjectType.MAIL_OBJECT_TYPE);
      
      // Create object types info
      infoByType = new HashMap<>();
      // Each type in objectTypes needs an entry here; a type without one makes the name getters
      // throw.
      ObjectTypeInfo info;
      
      // Contact object type
      info = new ObjectTypeInfo();
      
      info.name = AndroidHelper.getContext().getString(R.string.object_type_name_contact);
      info.description = AndroidHelper.getContext().getString(R.string.object_type_description_contact);
      info.folderName = AndroidHelper.getContext().getString(R.string.object_type_folder_contact);
      info.pluralName = AndroidHelper.getContext().getString(R.string.object_type_plural_contact);
      info.menuLabel = AndroidHelper.getContext().getString(R.string.object_type_menu_contact);
      info.shortName = AndroidHelper.getContext().getString(R.string.object_type_short_contact);
      
      infoByType.put(ObjectType.CONTACT_OBJECT_TYPE, info);
      
      // Appointment object type
      info = new ObjectTypeInfo();
      
      info.name = AndroidHelper.getContext().getString(R.string.object_type_name_appointment);
      info.description = AndroidHelper.getContext().getString(R.string.object_type_description_appointment);
      info.folderName = AndroidHelper.getContext().getString(R.string.object_type_folder_appointment);
      info.pluralName = AndroidHelper.getContext().getString(R.string.object_type_plural_appointment);
      info.menuLabel = AndroidHelper.getContext().getString(R.string.object_type_menu_appointment);
      info.shortName = AndroidHelper.getContext().getString(R.string.object_type_short_appointment);
      
      infoByType.put(ObjectType.APPOINTMENT_OBJECT_TYPE, info);
      

      // Task object type
      info = new ObjectTypeInfo();
      
      info.name = AndroidHelper.getContext().getString(R.string.object_type_name_task);
      info.description = AndroidHelper.getContext().getString(R.string.object_type_description_task);
      info.folderName = AndroidHelper.getContext().getString(R.string.object_type_folder_task);
      info.pluralName = AndroidHelper.getContext().getString(R.string.object_type_plural_task);
      info.menuLabel = AndroidHelper.getContext().getString(R.string.object_type_menu_task);
      info.shortName = AndroidHelper.getContext().getString(R.string.object_type_short_task);
      
      infoByType.put(ObjectType.TASK_OBJECT_TYPE, info);
      
      // Mail object type
      info = new ObjectTypeInfo();
      
      info.name = AndroidHelper.getContext().getString(R.string.object_type_name_mail);
      info.description = AndroidHelper.getContext().getString(R.string.object_type_description_mail);
      info.folderName = AndroidHelper.getContext().getString(R.string.object_type_folder_mail);
      info.pluralName = AndroidHelper.getContext().getString(R.string.object_type_plural_mail);
      info.menuLabel = AndroidHelper.getContext().getString(R.string.object_type_menu_mail);
      info.shortName = AndroidHelper.getContext().getString(R.string.object_type_short_mail);
      
      infoByType.put(ObjectType.MAIL_OBJECT_TYPE, info);
      
   }
    
   /**
    * Windows Mobile accepts every type, including NONE_OBJECT_TYPE. A null platform reaches the
    * last branch and returns false.
    */
   static
   boolean
   isSupported(DevicePlatform devicePlatform, ObjectType objectType)
   {
      if (devicePlatform == DevicePlatform.DEVICE_WINDOWS_MOBILE) {
         return true; // always return true for Windows Mobile
      } else if (devicePlatform == DevicePlatform.DEVICE_ANDROID || devicePlatform == DevicePlatform.DEVICE_IPHONE) {
         // return true for Contacts and Appointments only
         return (objectType == ObjectType.CONTACT_OBJECT_TYPE)
         || (objectType == ObjectType.APPOINTMENT_OBJECT_TYPE);          
      } else {
         return false; // other platforms are not supported
      }
   }
   
   public String getShortName() {
      return shortName;
   }
   
   public String getName() {
      return name;
   }
   
   public String getFolderName() {
      return folderName;
   }
   
   // The list of supported object types
   static List<ObjectType> objectTypes;
   
   // Gather the information from each object type
   static HashMap<ObjectType, ObjectTypeInfo> infoByType;
   
   // The name of the object type
   String name;
   
   // The object type description
   String description;
   
   // The appropriate name to use to label a folder
   String folderName;

   // The plural name of the object type
   String pluralName;

   // The appropriate name to use to label an entry in a menu
   String menuLabel;
   
   // A short name relative to the object type
   String shortName;
}
