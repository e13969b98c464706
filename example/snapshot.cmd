# Records a few services, takes the snapshot and prints the per-service report.
activationName=example
wia.issprofiler.admin:start
# registerSolution calls wm.server.ui:addSolution, which calls admin:getSolutionInfo
wia.issprofiler.admin:registerSolution
wia.issprofiler.about:getInfo
wia.issprofiler.about:getInfo
wia.issprofiler.api:getSnapshotStream
pub.xml:xmlStringToXMLNode
pub.xml:xmlNodeToDocument
snapshot=$document
wia.issprofiler.data.snapshot:enrichment
source=$document
wia.issprofiler.data.snapshot:toDocument
source=$target
wia.pub.issprofiler.analyze:viewPerService
source=$targetView
dateFormatMask=yyyy-MM-dd HH:mm:ss
wia.pub.issprofiler.ui.viewPerService:setAsReport
print targetView
wia.issprofiler.admin:stop
