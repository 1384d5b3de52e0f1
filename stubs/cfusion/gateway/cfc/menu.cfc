<!--- Part of the stand-in instance home (stubs/cfusion): the listener CFC of the stand-in event gateway instance. --->
<cfcomponent>
</cfcomponent>
