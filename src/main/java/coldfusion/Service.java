/*
 * Lifecycle contract for a server service: start, stop and restart may throw ServiceException,
 * status is reported as one of the distinct single-bit constants below, and metadata, properties,
 * a resource map and listeners are exposed.
 */
package coldfusion;

import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;

import java.util.Map;

public interface Service {
   int UNINITIALIZED = 0x01;
   int STARTING = 0x02;
   int STARTED = 0x04;
   int STOPPING = 0x08;
   int STOPPED = 0x10;

   void start() throws ServiceException;

   void stop() throws ServiceException;

   void restart() throws ServiceException;

   int getStatus();

   ServiceMetaData getMetaData();

   Object getProperty(String name);

   void setProperty(String name, Object value);

   Map getResourceBundle();

	void addServiceListener(ServiceListener serviceListener);

}
